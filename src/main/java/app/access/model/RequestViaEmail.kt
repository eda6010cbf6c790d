package app.access.model

import android.net.Uri

/**
 * The model data class of request access via e-mail
 */
data class RequestViaEmail(
    val customerName: String,
    val demandUrl: Uri
)
