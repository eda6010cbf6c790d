package app.access.model.state

/**
 * Screen-on access was switched off: the battery group fades out.
 */
object ScreenOnDisabledState : AccessState()
