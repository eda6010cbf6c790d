package keys.model

/**
 * Settings mode: cards expand and keys can be renamed, removed or made default.
 */
class SettingsMode private constructor() : ToggleOption(false) {
    companion object {
        val defaultState = SettingsMode()
    }
}
