/*
 * Sets the widget item's tap to the intent that the provider's createWalletIntent builds from the
 * held context, asking the provider again on each invoke.
 */
package app.widget.click

import android.content.Context
import android.widget.RemoteViews
import org.dorbezo.acid.R
import org.dorbezo.acid.widget.KeyWidgetProvider

class OpenWalletOnInvalidKeyClick(private val provider: KeyWidgetProvider, private val context: Context) :
    (RemoteViews) -> Unit {
    override fun invoke(views: RemoteViews) {
        views.setOnClickPendingIntent(R.id.widget_item, provider.createWalletIntent(context))
    }
}
