package keys.model

/**
 * Choose mode: tapping a usable key returns it.
 * @param keysDisabled every key validates to no action, so no key can be chosen
 */
class ChooseItemMode(loading: Boolean, val keysDisabled: Boolean) : ToggleOption(loading)
