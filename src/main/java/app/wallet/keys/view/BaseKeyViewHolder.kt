/*
 * Binds one key to a wallet card and shows or hides the card's controls as it expands or
 * collapses. bind fills in the name, the default box and the settings click from the key.
 * Subclasses supply the views, the type label and the background. The settings dialog reports
 * through KeyActionHandler, while default changes go straight to the shared callback.
 */
package app.wallet.keys.view

import android.animation.AnimatorSet
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import app.animation.callbacks.appear
import app.animation.callbacks.disappear
import keys.dialogs.KeySettingsDialog
import keys.model.KeyCallback
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.keys_settings.cards_stack.CardStackView
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction

abstract class BaseKeyViewHolder(
    view: View,
    val scope: CoroutineScope,
    val callback: KeyCallback?
) : CardStackView.ViewHolder(view) {

    /**
     * The running expand or collapse animation, kept so the next toggle can stop it first.
     */
    private var animator: AnimatorSet? = null
    private var usable = false
    private var expanded = false

    override fun isUsable() = usable

    override fun animateExpand(expanded: Boolean) {
        // Asking for the state already shown does nothing, so no animation restarts.
        if (this.expanded == expanded) return

        this.expanded = expanded
        if (expanded) {
            // Listeners are removed before end, so the old animation's end handling does not run
            // on top of the new one.
            animator?.let {
                it.removeAllListeners()
                it.end()
                it.cancel()
            }

            val animTime = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
            animator = toggleViews.appear(animTime)

        } else {
            animator?.let {
                it.removeAllListeners()
                it.end()
                it.cancel()
            }
            val animTime = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
            animator = toggleViews.disappear(animTime)
        }
    }

    /**
     * Sets visibility immediately, without animating. Collapsing also disables the name view, and
     * expanding enables it again.
     */
    override fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            toggleViews.forEach {
                it.visibility = View.VISIBLE
            }
            nameView.isEnabled = true
        } else {
            toggleViews.forEach {
                it.visibility = View.GONE
            }
            nameView.isEnabled = false
        }
    }

    open fun bind(key: Key) {
        // A key still named with its default name shows the subclass's type label instead.
        if (key.name == key.defaultKeyName) {
            nameView.text = getKeyTypeLabel(key)
        } else {
            nameView.text = key.name
        }
        // The previous bind's listener goes first, so setting the box does not report for that key.
        defaultCheckBox.setOnCheckedChangeListener(null)
        defaultCheckBox.isChecked = key.isDefault
        // A default key's box stays checked and disabled, so it cannot be unchecked here. The
        // usable check below sets isEnabled again.
        defaultCheckBox.isEnabled = !key.isDefault

        updateBackground()

        settingsView.setOnClickListener {
            KeySettingsDialog(
                context,
                KeyActionHandler(this, key)
            ).show()
        }

        defaultCheckBox.setOnCheckedChangeListener { _, isChecked ->
            callback?.onKeyDefaultChanged(key, isChecked)
        }

        key.validate().let {
            // Only USE and SHOW_PHONE_TIME_INVALID count as usable. Any other result dims the
            // card.
            usable = it == KeyAction.USE || it == KeyAction.SHOW_PHONE_TIME_INVALID
        }
        if (usable) {
            nameView.alpha = 1f
            defaultCheckBox.isEnabled = !key.isDefault
            defaultCheckBox.setTextColor(defaultCheckBox.textColors.withAlpha(255))
            defaultCheckBox.buttonTintList = defaultCheckBox.buttonTintList?.withAlpha(255)
        } else {
            // Unusable keys show the name at half opacity and the box text and tint at alpha 128
            // of 255. The box is disabled even when the key is not the default.
            nameView.alpha = .5f
            defaultCheckBox.isEnabled = false
            defaultCheckBox.setTextColor(defaultCheckBox.textColors.withAlpha(128))
            defaultCheckBox.buttonTintList = defaultCheckBox.buttonTintList?.withAlpha(128)
        }
    }

    abstract fun getKeyTypeLabel(key: Key): String

    abstract fun updateBackground()

    abstract val toggleViews: Array<View>

    abstract val nameView: TextView

    abstract val settingsView: ImageView

    abstract val defaultCheckBox: CheckBox
}
