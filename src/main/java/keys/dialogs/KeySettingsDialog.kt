/*
 * Shows a key options dialog with a rename entry and a remove entry, each made of a text and an
 * icon that share one click handler. Either choice dismisses the dialog first and then calls
 * onRenameKey or onRemoveKey on the listener. When removable is false, both remove views are
 * hidden, so only rename can be chosen.
 */
package keys.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.animation.callbacks.setOnClickListener
import app.animation.callbacks.setWidthAndHeight
import keys.model.KeyActionListener
import org.dorbezo.acid.R

/**
 * Key [Dialog] with options to change the key name or remove the key
 * @property keySettingsListener [KeyActionListener]
 */
class KeySettingsDialog(
    context: Context,
    private val keySettingsListener: KeyActionListener,
    private val removable: Boolean = true
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.key_settings_dialog)
            // The text and its icon are grouped so that one handler, onRenameClick, serves the
            // whole rename entry.
            arrayOf(
                findViewById<TextView>(R.id.change_key_name_text),
                findViewById<ImageView>(R.id.text_image)
            ).setOnClickListener(
            onRenameClick
        )
            arrayOf(
                findViewById<TextView>(R.id.remove_key_text),
                findViewById<ImageView>(R.id.remove_image)
            ).setOnClickListener(
            onRemoveClick
        )
        // A key that may not be removed gets no remove option.
        if (!removable) {
            findViewById<TextView>(R.id.remove_key_text).visibility = View.GONE
            findViewById<ImageView>(R.id.remove_image).visibility = View.GONE
        }
        window?.setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * These handler lambdas are properties set during construction, so they already exist when
     * onCreate uses them.
     */
    private val onRemoveClick: (View?) -> Unit = {
        dismiss()
        keySettingsListener.onRemoveKey()
    }

    private val onRenameClick: (View?) -> Unit = {
        dismiss()
        keySettingsListener.onRenameKey()
    }

}
