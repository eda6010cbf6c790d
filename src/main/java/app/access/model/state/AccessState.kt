package app.access.model.state

/**
 * The base access state
 */
sealed class AccessState
