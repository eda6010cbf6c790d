// Stand-in for a key-issuing reader (a Bluetooth LE device), wired through Robolectric's Bluetooth
// shadows: it advertises under its name (fifth letter 'e': encrypted keys, else network keys),
// accepts a GATT connection, and answers each request written to its characteristic (0x0C, then
// the 9 bytes of a key it issued, if any) with a notification: 0x0D + a new 8-byte id from its
// stock + the key type byte (2 encrypted, 1 network), the same id again for a key it issued,
// 0x0D 0x03 when the stock is empty, 0x0D 0x00 when it has no master card.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class KeyIssuingReader(
    name: String,
    address: String,
    private var stock: Int,
    rssi: Int = -60,
    private val hasMastercard: Boolean = true,
) {
    /** Every value written to the characteristic, as hex. */
    val requests = mutableListOf<String>()
    /** The mobile ids handed out (id + type byte), as hex. */
    val issued = mutableListOf<String>()
    private val type: Byte = if (name.length > 4 && name[4] == 'e') 2 else 1
    private val random = SecureRandom()
    private val air = Handler(Looper.getMainLooper())

    init {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0))
    }

    private fun accept(gatt: BluetoothGatt) {
        val characteristic = BluetoothGattCharacteristic(
            CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        characteristic.addDescriptor(BluetoothGattDescriptor(NOTIFY, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        val app = shadow.gattCallback
        var notifying = false
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                notifying = d.uuid == NOTIFY && d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(g, d, status)
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                val reply = answer(c.value)
                if (notifying && reply != null) air.post { app.onCharacteristicChanged(g, c, reply) }
            }
        }
        air.post { app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun answer(request: ByteArray): ByteArray? {
        requests += hex(request)
        if (request.isEmpty() || request[0] != REQUEST) return null
        if (!hasMastercard) return byteArrayOf(REPLY, 0x00)
        if (hex(request.copyOfRange(1, request.size)) in issued) return byteArrayOf(REPLY) + request.copyOfRange(1, 10)
        if (stock == 0) return byteArrayOf(REPLY, 0x03)
        stock--
        val id = ByteArray(8).also(random::nextBytes) + type
        issued += hex(id)
        return byteArrayOf(REPLY) + id
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        val SERVICE: UUID = UUID.fromString("6dba3e9e-f6e0-4b65-b6a8-1c259e306918")
        val CHARACTERISTIC: UUID = UUID.fromString("6dba3e9f-f6e0-4b65-b6a8-1c259e306918")
        val NOTIFY: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val REQUEST: Byte = 0x0C
        const val REPLY: Byte = 0x0D
    }
}
