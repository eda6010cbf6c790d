/*
 * Serves the four key types that share the simple card layout. It looks up the name, default box,
 * settings icon and decoration image by id once, and leaves only the label and the two drawables
 * to each subclass.
 */
package app.wallet.keys.view

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import keys.model.KeyCallback
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R
import org.dorbezo.acid.core.custom_view.RoundedRightBottomImageView

abstract class SimpleKeyViewHolder(
    view: View,
    scope: CoroutineScope,
    callback: KeyCallback?
) : BaseKeyViewHolder(view, scope, callback) {

    final override val nameView: TextView = view.findViewById(R.id.key_name)

    final override val defaultCheckBox: CheckBox = view.findViewById(R.id.use_default_checkbox)

    final override val settingsView: ImageView = view.findViewById(R.id.settings_image)

    private val decorationView: RoundedRightBottomImageView = view.findViewById(R.id.decoration_image_view)

    /**
     * Only these two controls are shown and hidden on expand and collapse. The name view's
     * visibility is not changed.
     */
    private val clickableViews: Array<View> = arrayOf(defaultCheckBox, settingsView)

    override val toggleViews: Array<View>
        get() = clickableViews

    /**
     * Called from bind, so the background is set again on every rebind. The decoration image takes
     * the plain drawable, and the card itself takes the gradient.
     */
    override fun updateBackground() {
        decorationView.setImageDrawable(getBackgroundDrawable())
        itemView.background = getGradientDrawable()
    }

    abstract fun getGradientDrawable(): Drawable?

    abstract fun getBackgroundDrawable(): Drawable?
}
