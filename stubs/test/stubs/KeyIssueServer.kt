package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the key-issue server: a small HTTP server on loopback. `POST /api/mobile_qr/` with
 * `{"mobile_qr": …}` issues a fresh mobile id for a QR code it knows and has not issued yet, and answers
 * with an error for a used or unknown one. The app's key_issue_authority setting points at its port.
 */
class KeyIssueServer(knownQrCodes: Collection<String>, port: Int = PORT) : AutoCloseable {
    private val unused = knownQrCodes.toMutableSet()
    private val random = SecureRandom()
    private val server = MockWebServer()
    val issued = mutableMapOf<String, String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/api/mobile_qr/") return MockResponse().setResponseCode(404)
        val qr = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject["mobile_qr"].asString }
            .getOrNull() ?: return error(3, "malformed request")
        val reply = JsonObject()
        when {
            issued.containsKey(qr) -> return error(1, "QR code already used")
            !unused.remove(qr) -> return error(2, "unknown QR code")
            else -> {
                val id = ByteArray(9).also(random::nextBytes).joinToString("") { "%02X".format(it) }
                issued[qr] = id
                reply.add("result", JsonObject().apply { addProperty("mobile_id", id) })
            }
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    private fun error(code: Int, message: String): MockResponse {
        val reply = JsonObject()
        reply.add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) })
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    override fun close() = server.shutdown()

    companion object {
        const val PORT = 18081
    }
}
