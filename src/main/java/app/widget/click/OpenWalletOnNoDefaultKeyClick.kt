/*
 * Sets the widget item's tap to whatever the provider's createWalletIntent returns for the held
 * context, calling it again on every invoke.
 */
package app.widget.click

import android.content.Context
import android.widget.RemoteViews
import org.dorbezo.acid.R
import org.dorbezo.acid.widget.KeyWidgetProvider

class OpenWalletOnNoDefaultKeyClick(private val provider: KeyWidgetProvider, private val context: Context) :
    (RemoteViews) -> Unit {
    override fun invoke(views: RemoteViews) {
        views.setOnClickPendingIntent(R.id.widget_item, provider.createWalletIntent(context))
    }
}
