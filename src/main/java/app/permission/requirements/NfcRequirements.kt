/*
 * Describes the NFC requirement. It needs no runtime permissions, only an enabled NFC adapter, and
 * its one checker is a dialog wrapping the NFC checker with title and button strings.
 */
package app.permission.requirements

import android.content.Context
import android.nfc.NfcAdapter
import app.permission.checker.DialogRequirement
import app.permission.checker.NfcRequirement
import app.permission.checker.PermissionChecker
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R

class NfcRequirements(

        private val context : Context,

        private val scope : CoroutineScope

) : PermissionSource {

    override fun getCheckers(): Array<PermissionChecker> = arrayOf(

        DialogRequirement(

            NfcRequirement(context),
            R.string.title_dialog_nfc_mode,
            R.string.title_enable,
            R.string.title_cancel,
            scope
        )
    )

    override fun isGranted(): Boolean {

        // A device without NFC hardware yields a null adapter, which counts as not granted.
        return NfcAdapter.getDefaultAdapter(context)?.isEnabled ?: false
    }

    override fun getPermissions() = arrayOf<String>()
}
