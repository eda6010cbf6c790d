/*
 * Treats NFC being switched on as a requirement, opening the system NFC settings screen and
 * judging the outcome by the adapter state, not the result code.
 */
package app.permission.checker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings

class NfcRequirement(
    private val context: Context
) : Requirement {
    override suspend fun requestPermission(activity: Activity, requestCode: Int): Boolean {
        activity.startActivityForResult(
            Intent(Settings.ACTION_NFC_SETTINGS),
            requestCode
        )
        return true
    }

    /**
     * A device with no NFC adapter yields null here, so it counts as unmet.
     */
    override fun isFinished(): Boolean = NfcAdapter.getDefaultAdapter(context)?.isEnabled ?: false

    override fun isChecked(resultCode: Int): Boolean = isFinished()
}
