package app.barcode

import app.permission.requirements.PermissionSource

/**
 * A permission gate: request decides it, then exactly one of onAccepted or onDenied runs.
 */
class PermissionRequest(
    val request: PermissionSource,
    val onAccepted: () -> Unit,
    val onDenied: () -> Unit = {}
)
