package keys.model

/**
 * Base state of a toggle option.
 * @param enabled whether the toggle is enabled
 */
sealed class ToggleOption(val enabled: Boolean)
