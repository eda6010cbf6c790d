package app.permission.requirements

import android.content.Context
import android.content.pm.PackageManager
import app.permission.checker.PermissionChecker

class PermissionRequirements(

        private val context : Context,

        private val permissions : Array<String>

) : PermissionSource {

    /**
     * There is nothing to enable or confirm here, only runtime permissions.
     */
    override fun getCheckers() = emptyArray<PermissionChecker>()

    override fun getPermissions() = permissions

    /**
     * An empty permissions array counts as granted.
     */
    override fun isGranted() = permissions.all { m.h.c.a.a(context, it) ==

            PackageManager.PERMISSION_GRANTED
    }
}
