/*
 * Gives PermissionChecker the second name Requirement, adding no behaviour.
 */
package app.permission.checker

typealias Requirement = PermissionChecker
