/*
 * Treats Bluetooth being switched on as a requirement, asking the system to enable it and judging
 * the outcome by the adapter state.
 */
package app.permission.checker

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent

object BluetoothRequirement : Requirement {
    override suspend fun requestPermission(activity: Activity, requestCode: Int): Boolean {
        activity.startActivityForResult(
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
            requestCode
        )
        return true
    }

    /**
     * A device with no Bluetooth adapter yields null here, so it counts as unmet.
     */
    override fun isFinished(): Boolean =
        BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false

    override fun isChecked(resultCode: Int): Boolean = isFinished()
}
