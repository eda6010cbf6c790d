package keys.model

/**
 * Base state of a toggle option.
 * @param loading whether the keys are still loading
 */
sealed class ToggleOption(val loading: Boolean)
