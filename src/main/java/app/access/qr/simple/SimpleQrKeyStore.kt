package app.access.qr.simple

import android.content.Context
import app.key.KeyStore
import org.lansaria.Api

/**
 * A mobile QR is a plain token. Only one personal key is kept, so a phone that has one gets
 * ALREADY_EXIST.
 */
class SimpleQrKeyStore(private val context: Context) : SimpleQrChecker {

    override fun check(qrCode: String): Api.MobileQRCheckResult = when {
        !TOKEN.matches(qrCode) -> Api.MobileQRCheckResult.INVALID
        KeyStore.KeyRepository.hasKey(context, "P") -> Api.MobileQRCheckResult.ALREADY_EXIST
        else -> Api.MobileQRCheckResult.VALID
    }

    private companion object {
        val TOKEN = Regex("[A-Za-z0-9_.:-]{1,256}")
    }
}
