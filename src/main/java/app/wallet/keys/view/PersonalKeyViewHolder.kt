/*
 * Shows a personal key on the simple card with a fixed label and the personal gradient and
 * background. Every personal key still on its default name carries the same label.
 */
package app.wallet.keys.view

import android.graphics.drawable.Drawable
import android.view.View
import keys.model.KeyCallback
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R
import org.lansaria.access.key.Key

class PersonalKeyViewHolder(
    view: View,
    scope: CoroutineScope,
    callback: KeyCallback? = null
) : SimpleKeyViewHolder(view, scope, callback) {

    override fun getKeyTypeLabel(key: Key): String {
        return context.getString(R.string.personal_key)
    }

    override fun getGradientDrawable(): Drawable? {
        return itemView.context.getDrawable(R.drawable.personal_gradient_background)
    }

    override fun getBackgroundDrawable(): Drawable? {
        return itemView.context.getDrawable(R.drawable.personal_background)
    }
}
