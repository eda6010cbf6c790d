/*
 * Shows an encrypted key on the simple card with a fixed label and the encrypted gradient and
 * background. The label does not depend on the key, so every encrypted key with its default name
 * reads the same.
 */
package app.wallet.keys.view

import android.graphics.drawable.Drawable
import android.view.View
import keys.model.KeyCallback
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R
import org.lansaria.access.key.Key

class EncryptedKeyViewHolder(
    view: View,
    scope: CoroutineScope,
    callback: KeyCallback? = null
) : SimpleKeyViewHolder(view, scope, callback) {

    override fun getKeyTypeLabel(key: Key): String {
        return context.getString(R.string.encrypted_key)
    }

    override fun getGradientDrawable(): Drawable? {
        return itemView.context.getDrawable(R.drawable.encrypted_gradient_bacground)
    }

    override fun getBackgroundDrawable(): Drawable? {
        return itemView.context.getDrawable(R.drawable.encrypted_background)
    }
}
