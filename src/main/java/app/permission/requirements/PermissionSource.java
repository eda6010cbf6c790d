/*
 * Supplies the permission names, their checkers, and whether they are granted.
 */
package app.permission.requirements;

import app.permission.checker.PermissionChecker;

public interface PermissionSource {
    PermissionChecker[] getCheckers();

    boolean isGranted();

    String[] getPermissions();
}
