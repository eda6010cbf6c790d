package stubs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.nfc.cardemulation.HostApduService
import org.robolectric.Robolectric
import org.xmlpull.v1.XmlPullParser

/**
 * Stand-in for an NFC reader at the door, with the phone's card-emulation routing (no NFC radio under
 * Robolectric): a tap sends the ISO 7816-4 SELECT of [aid] to the enabled host-APDU service whose
 * aid-filter lists it, and splits the answer into data and status word (0x9000 = done).
 */
class NfcReader(private val aid: String) {
    class Answer(val data: ByteArray, val status: Int)

    /** The answer of the phone held to the reader, or null when no service of it takes the AID. */
    fun tap(phone: Context): Answer? {
        val pm = phone.packageManager
        val info = pm.queryIntentServices(
            Intent(HostApduService.SERVICE_INTERFACE).setPackage(phone.packageName), PackageManager.GET_META_DATA
        ).map { it.serviceInfo }.firstOrNull { aids(it, pm).contains(aid.uppercase()) } ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out HostApduService>
        val controller = Robolectric.buildService(type).create()
        val reply = controller.get().processCommandApdu(select(), null)
        controller.destroy()
        if (reply == null || reply.size < 2) return null
        val n = reply.size
        return Answer(reply.copyOf(n - 2), (reply[n - 2].toInt() and 0xff shl 8) or (reply[n - 1].toInt() and 0xff))
    }

    /** 00 A4 04 00 Lc AID 00: SELECT by DF name, first occurrence, answer expected. */
    private fun select(): ByteArray {
        val id = aid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, id.size.toByte()) + id + byteArrayOf(0x00)
    }

    private fun aids(info: ServiceInfo, pm: PackageManager): List<String> {
        val parser = info.loadXmlMetaData(pm, HostApduService.SERVICE_META_DATA) ?: return emptyList()
        val found = mutableListOf<String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "aid-filter") {
                found += parser.getAttributeValue(ANDROID_NS, "name").uppercase()
            }
        }
        return found
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
