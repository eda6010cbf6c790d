/*
 * Shows a company key on the simple card, labelled with its profile id and drawn with the company
 * gradient and background.
 */
package app.wallet.keys.view

import android.graphics.drawable.Drawable
import android.view.View
import keys.model.KeyCallback
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R
import org.lansaria.access.key.CompanyKey
import org.lansaria.access.key.Key

class CompanyKeyViewHolder(
    view: View,
    scope: CoroutineScope,
    callback: KeyCallback? = null
) : SimpleKeyViewHolder(view, scope, callback) {

    override fun getKeyTypeLabel(key: Key): String {
        // A key that is not a CompanyKey has no profile id to show, so its own name is used as the
        // label.
        return (key as? CompanyKey)?.let {
            context.getString(R.string.company_key, it.profileId.toString())
        } ?: key.name
    }

    override fun getGradientDrawable(): Drawable? {
        return itemView.context.getDrawable(R.drawable.company_gradient_background)
    }

    override fun getBackgroundDrawable(): Drawable? {
        return itemView.context.getDrawable(R.drawable.company_background)
    }
}
