package app.barcode

import android.net.Uri

/**
 * Outcome of a deep link: a key id or QR to confirm, an invitation to resolve or its reply.
 */
sealed class ScanResultBase

object KeyCheckingState : ScanResultBase()

object KeyExistsState : ScanResultBase()

object AcceptInvitation : ScanResultBase()

object InvalidInvitation : ScanResultBase()

class QrStringResult(val value: String) : ScanResultBase()

class UriResult(val uri: Uri) : ScanResultBase()

class TextReplyResult(val text: String) : ScanResultBase()
