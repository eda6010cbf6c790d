package app.access.model.state

/**
 * No battery optimization activity to offer: the battery group is hidden at once.
 */
object LocationUnavailableState : AccessState()
