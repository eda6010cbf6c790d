/*
 * Hides the fragment's battery optimization group by setting it GONE, and runs as the end action
 * of that group's fade-out.
 */
package app.access.ui

import android.view.View
import androidx.constraintlayout.widget.Group
import org.dorbezo.acid.R

class HideBatteryGroupAction (
    private val fragment: SettingsFragment
) : () -> Unit {
    override fun invoke() {
        val batteryGroup = this.fragment.requireView().findViewById<Group>(R.id.battery_optimization_disabling_group)
        (batteryGroup).visibility = View.GONE
    }
}
