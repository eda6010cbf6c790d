package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.Looper
import java.io.OutputStream
import java.security.SecureRandom
import java.time.Duration
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a Bluetooth access reader (a device). It advertises through Robolectric's LE scanner
 * shadow, so the app's own scan finds it, and serves the RFCOMM link (serial port UUID) through
 * ShadowBluetoothSocket's pipes. Frames: `BE <AES-256/ECB block, zero key> <CRC-8/MAXIM>`, the block
 * `<random> <length> <payload> <CRC-8 of payload> <random…>`. Once the app connects it sends HELLO
 * `05 <readerId BE> <features LE>` (bit 0 personal/time keys, 1 network, 2 encrypted, 3 company); to
 * the app's `01 08 <mobile id>` it answers `17 <readerId> 01` if the id is in grantedIds,
 * `17 <readerId> 04` if in deniedIds, else nothing. Ids are hex, any case. Needs BLUETOOTH_CONNECT
 * granted (as the app does). Robolectric gives all devices one socket: one connection per test.
 *
 * Use: `AccessReader(setOf(id)).advertise()`, start the app's request, then `serve()` on the test thread.
 */
class AccessReader(
    grantedIds: Set<String>,
    deniedIds: Set<String> = emptySet(),
    private val features: Int = 1,
    private val readerId: Int = 0x1234,
    address: String = "00:11:22:33:44:55",
) {
    private val granted = grantedIds.map { it.lowercase() }
    private val denied = deniedIds.map { it.lowercase() }
    private val key = SecretKeySpec(ByteArray(32), "AES")
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)!!

    /** The mobile ids (lower-case hex) the app has asked with, in order. */
    val asked = mutableListOf<String>()

    /** Shows the reader to every later scan; rssi −50 (no tx power advertised) is about 0.35 m away. */
    fun advertise(rssi: Int = -50) =
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0))

    /**
     * Serves the link for at most [maxMillis], running the main looper on in 5 ms steps with as much
     * real time for the app's socket thread. Returns the mobile id asked (null if none) when the app
     * closes the link, or right after a request it leaves unanswered (the app then waits for its timeout).
     */
    fun serve(maxMillis: Long = 3000): String? {
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
        val pipes = shadowOf(socket)
        var connected = false
        var id: String? = null
        repeat((maxMillis / 5).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
            if (!connected && socket.isConnected) {
                connected = true
                send(pipes.inputStreamFeeder, byteArrayOf(5, (readerId shr 8).toByte(), readerId.toByte(), features.toByte(), (features shr 8).toByte()))
            }
            while (pipes.outputStreamSink.available() >= 18) {
                val payload = decode(ByteArray(18).also { pipes.outputStreamSink.read(it) })
                if (payload == null || payload.size < 10 || payload[0] != 1.toByte()) continue
                id = payload.drop(2).joinToString("") { "%02x".format(it) }.also { asked += it }
                val status = if (id in granted) 1 else if (id in denied) 4 else return id
                send(pipes.inputStreamFeeder, byteArrayOf(0x17, (readerId shr 8).toByte(), readerId.toByte(), status.toByte()))
            }
            if (connected && !socket.isConnected) return id
        }
        return id
    }

    private fun send(out: OutputStream, payload: ByteArray) {
        val block = ByteArray(16).also { SecureRandom().nextBytes(it) }
        block[1] = payload.size.toByte()
        payload.copyInto(block, 2)
        block[payload.size + 2] = crc8(payload, 0, payload.size).toByte()
        val frame = byteArrayOf(0xbe.toByte()) + cipher(Cipher.ENCRYPT_MODE).doFinal(block)
        out.write(frame + crc8(frame, 0, 17).toByte())
        out.flush()
    }

    /** The payload of a frame whose marker and CRCs hold, else null. */
    private fun decode(frame: ByteArray): ByteArray? {
        if (frame[0] != 0xbe.toByte() || crc8(frame, 0, 17) != frame[17].toInt() and 0xff) return null
        val block = cipher(Cipher.DECRYPT_MODE).doFinal(frame, 1, 16)
        val length = block[1].toInt() and 0xff
        if (length !in 1..13 || crc8(block, 2, length) != block[length + 2].toInt() and 0xff) return null
        return block.copyOfRange(2, 2 + length)
    }

    private fun cipher(mode: Int) = Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, key) }

    /** CRC-8/MAXIM: reflected polynomial 0x8C, initial 0. */
    private fun crc8(data: ByteArray, offset: Int, length: Int): Int {
        var crc = 0
        for (i in offset until offset + length) {
            crc = crc xor (data[i].toInt() and 0xff)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8c else crc ushr 1 }
        }
        return crc
    }
}
