/*
 * A plain runtime-permission requirement with no checkers, granted only when every listed
 * permission is granted.
 */
package app.permission.requirements

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.permission.checker.PermissionChecker

class PermissionRequirements(

        private val context : Context,

        private val permissions : Array<String>

) : PermissionSource {

    override fun getCheckers() = emptyArray<PermissionChecker>()

    override fun getPermissions() = permissions

    /**
     * An empty permissions array counts as granted, since all() is true on empty.
     */
    override fun isGranted() = permissions.all { ContextCompat.checkSelfPermission(context, it) ==

            PackageManager.PERMISSION_GRANTED
    }
}
