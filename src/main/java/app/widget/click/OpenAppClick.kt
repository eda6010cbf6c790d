/*
 * Makes a tap on the widget item open MainActivity through an activity PendingIntent.
 */
package app.widget.click

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import org.dorbezo.acid.R
import org.dorbezo.acid.main_screen.view.MainActivity

class OpenAppClick(private val context: Context) : (RemoteViews) -> Unit {
    override fun invoke(views: RemoteViews) {
        val appIntent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent
        // and replace its extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_item, pendingIntent)
    }
}
