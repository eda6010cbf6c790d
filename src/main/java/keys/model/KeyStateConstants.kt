package keys.model

/**
 * Settings mode: cards expand and keys can be renamed, removed or made default.
 */
class KeyStateConstants private constructor() : ToggleOption(false) {
    companion object {
        val defaultState = KeyStateConstants()
    }
}
