/*
 * Clears the widget item's click action by giving it a null pending intent.
 */
package app.widget.click

import android.widget.RemoteViews
import org.dorbezo.acid.R

object ClearClickOnResult : (RemoteViews) -> Unit {
    override fun invoke(views: RemoteViews) {
        views.setOnClickPendingIntent(R.id.widget_item, null)
    }
}
