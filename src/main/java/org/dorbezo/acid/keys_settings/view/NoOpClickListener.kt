/*
 * An object whose dialog button clicks do nothing beyond the dialog's own dismissal.
 */
package org.dorbezo.acid.keys_settings.view

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
