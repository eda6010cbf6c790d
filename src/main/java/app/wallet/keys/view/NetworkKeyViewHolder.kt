/*
 * Gives network-key cards their type label and their gradient and background drawables, and leaves
 * all other card behaviour to SimpleKeyViewHolder. The label comes from a string resource, and
 * each drawable getter loads its drawable from the item view's context on every call.
 */
package app.wallet.keys.view

import android.graphics.drawable.Drawable
import android.view.View
import keys.model.KeyCallback
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R
import org.lansaria.access.key.Key

/**
 * Card for NetworkKey, adapter view type 0. The label does not depend on the key.
 */
class NetworkKeyViewHolder(
    view: View,
    scope: CoroutineScope,
    callback: KeyCallback? = null
) : SimpleKeyViewHolder(view, scope, callback) {

    override fun getKeyTypeLabel(key: Key): String {
        return context.getString(R.string.network_key)
    }

    override fun getGradientDrawable(): Drawable? {
        return itemView.context.getDrawable(R.drawable.network_gradient_background)
    }

    override fun getBackgroundDrawable(): Drawable? {
        return itemView.context.getDrawable(R.drawable.network_background)
    }
}
