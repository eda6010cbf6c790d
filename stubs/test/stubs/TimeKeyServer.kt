package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.InetAddress
import java.security.SecureRandom
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the time-key server: an HTTP server on 127.0.0.1:[PORT] (the app's base_url) holding
 * time keys per phone token. Answers are `{"result":…}` or `{"error":{"code","message"}}`:
 * - `POST /api/time_keys/` `{"token"}` → `{"server_time":ms,"keys":[{"id","mobile_id","date_from","date_till"}]}`,
 *   the keys held for that token;
 * - `POST /api/time_keys/active/` `{"token","active"}` → `true`, the flag kept in [active];
 * - `POST /api/time_keys/remove/` `{"token","id"}` → `true`, the key dropped (error 2 if not held).
 * No token: error 1; other paths: 404. A token is learned from any request ([tokens]); the phone's own
 * is `TokenProvider.token` from Koin. So a test lets the app call once (start, wallet refresh), gives it
 * keys with [addKey], takes them back with [removeKey]; the app sees the change on its next sync.
 * server_time is [clock] at the request.
 */
class TimeKeyServer(port: Int = PORT, private val clock: () -> Long = System::currentTimeMillis) : AutoCloseable {
    private class Key(val id: String, val mobileId: String, val from: Long, val till: Long)

    private val keys = mutableMapOf<String, MutableList<Key>>()
    private val random = SecureRandom()
    private var nextId = 42
    private val server = MockWebServer()

    /** The last active flag each token sent. */
    val active = mutableMapOf<String, Boolean>()

    /** Every token a request has carried. */
    val tokens: Set<String> @Synchronized get() = keys.keys.toSet()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /**
     * Issues [token] a key valid from [from] to [till] (ms) with a fresh mobile id and returns its server id;
     * with the [id] of a key it holds, re-issues that key instead.
     */
    @Synchronized
    fun addKey(from: Long, till: Long, token: String = tokens.single(), id: String = (nextId++).toString()): String {
        val mobileId = ByteArray(9).also(random::nextBytes).joinToString("") { "%02X".format(it) }
        keys.getOrPut(token) { mutableListOf() }.apply { removeAll { it.id == id } }.add(Key(id, mobileId, from, till))
        return id
    }

    /** Takes the key with server id [id] back from [token]. */
    @Synchronized
    fun removeKey(id: String, token: String = tokens.single()) {
        keys[token]?.removeAll { it.id == id }
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path !in listOf(LIST, ACTIVE, REMOVE)) {
            return MockResponse().setResponseCode(404)
        }
        val body = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull()
        val token = runCatching { body!!["token"].asString }.getOrNull()
        if (body == null || token.isNullOrEmpty()) return reply("error", error(1, "no token"))
        val held = keys.getOrPut(token) { mutableListOf() }
        return when (request.path) {
            LIST -> reply("result", JsonObject().apply {
                addProperty("server_time", clock())
                add("keys", JsonArray().apply {
                    held.forEach {
                        add(JsonObject().apply {
                            addProperty("id", it.id)
                            addProperty("mobile_id", it.mobileId)
                            addProperty("date_from", it.from)
                            addProperty("date_till", it.till)
                        })
                    }
                })
            })
            ACTIVE -> body["active"]?.asBoolean?.let { active[token] = it; reply("result", JsonPrimitive(true)) }
                ?: reply("error", error(3, "no active flag"))
            else -> if (held.removeAll { it.id == body["id"]?.asString }) reply("result", JsonPrimitive(true))
                else reply("error", error(2, "no such key"))
        }
    }

    private fun error(code: Int, message: String) =
        JsonObject().apply { addProperty("code", code); addProperty("message", message) }

    private fun reply(name: String, value: com.google.gson.JsonElement): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JsonObject().apply { add(name, value) }.toString())

    override fun close() = server.shutdown()

    companion object {
        const val PORT = 18082
        private const val LIST = "/api/time_keys/"
        private const val ACTIVE = "/api/time_keys/active/"
        private const val REMOVE = "/api/time_keys/remove/"
    }
}
