/*
 * Opens the activity named by a BatteryOptimizationActivityLocation when a view is clicked. It
 * builds an explicit Intent from the location's pkg and cls.
 */
package app.access.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import app.access.model.BatteryOptimizationActivityLocation

class BatteryOptimizationClickListener (
    private val fragment: SettingsFragment,
    private val location: BatteryOptimizationActivityLocation,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val context: Context? = this.fragment.context
        // The fragment has no context when it is not attached, and the click then does nothing.
        if (context != null) {
            val packageName: String = location.pkg
            val className: String = location.cls
            val intent = Intent().apply {
                setComponent(ComponentName(
                    packageName,
                    className
                ))
            }
            context.startActivity(intent)
        }
    }
}
