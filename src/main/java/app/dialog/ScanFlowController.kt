package app.dialog

import android.content.Context

/**
 * The screen that hosts the scan and permission flows; permission screens start from its context.
 */
interface ScanFlowController {
    val hostContext: Context
}
