package org.lansaria.access.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import app.util.HexUtils
import org.lansaria.Api
import org.lansaria.access.key.KeyAction

/**
 * Card emulation for NFC readers: a SELECT of the library's AID (res/xml/apdu_service.xml) is
 * answered with the default key's mobile id and 90 00, while NFC access is enabled and the
 * default key is usable.
 */
class NfcAccessService : HostApduService() {

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        if (commandApdu.size < 4 || commandApdu[0] != CLA_ISO || commandApdu[1] != INS_SELECT) {
            return SW_INS_NOT_SUPPORTED
        }
        val key = Api.getDefaultKey(this)
        if (!Api.isRequestAccessViaNFCEnabled(this) || key == null || key.validate() != KeyAction.USE) {
            return SW_CONDITIONS_NOT_SATISFIED
        }
        return HexUtils.hexToBytes(key.mobileId) + SW_OK
    }

    override fun onDeactivated(reason: Int) {
        // every SELECT is answered on its own, so nothing is kept between two readers
    }

    private companion object {
        const val CLA_ISO: Byte = 0x00
        const val INS_SELECT: Byte = 0xA4.toByte()
        val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
        val SW_CONDITIONS_NOT_SATISFIED = byteArrayOf(0x69, 0x85.toByte())
        val SW_INS_NOT_SUPPORTED = byteArrayOf(0x6D, 0x00)
    }
}
