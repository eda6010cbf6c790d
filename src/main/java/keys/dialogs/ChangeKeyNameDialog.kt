/*
 * Shows a dialog for editing a key name, filled with the current name, with input capped at 120
 * characters. Save passes the edited text to the listener's onSave and then calls dismiss(), which
 * does not fire the cancel listener, so onSave is the only callback. The cancel button calls
 * cancel(), which fires the OnCancelListener and reports onCancel.
 */
package keys.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.animation.callbacks.setWidthAndHeight
import keys.model.KeyChangeListener
import org.dorbezo.acid.R
import org.dorbezo.acid.main_screen.view.UProxView

/**
 * Change Key Name dialog handling
 */
class ChangeKeyNameDialog(
    context: Context,
    private val keyName: String,
    private val listener: KeyChangeListener,
    private val cancellable: Boolean = true
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.change_key_name_dialog)
        // Back (when cancellable) and the cancel button both report onCancel, so a waiting rename ends.
        setCancelable(cancellable)
        setOnCancelListener { listener.onCancel() }

        // Both statements look up the same EditText: the first sets the starting text and the
        // second limits further typing.
        findViewById<EditText>(R.id.key_name_edit).setText(keyName)
        findViewById<EditText>(R.id.key_name_edit).filters =
            arrayOf(InputFilter.LengthFilter(120))

        findViewById<UProxView>(R.id.save_button).setOnClickListener(
            FunctionClickListener(onSaveClick)
        )
        findViewById<UProxView>(R.id.cancel_button).setOnClickListener(
            FunctionClickListener(onCancelClick)
        )

        window?.setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    }

    /**
     * The click lambdas are properties set during construction, so they exist before onCreate
     * passes them to FunctionClickListener.
     */
    private val onSaveClick: (View?) -> Unit = {
        listener.onSave(findViewById<EditText>(R.id.key_name_edit).text.toString())
        dismiss()
    }

    private val onCancelClick: (View?) -> Unit = {
        cancel()
    }
}
