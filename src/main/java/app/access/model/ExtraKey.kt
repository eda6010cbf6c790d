package app.access.model

/**
 * Which part of the settings dialog is shown: only the key request options, or all settings.
 */
enum class ExtraKey {
    KEY_REQUEST_OPTIONS,
    KEY_SETTINGS
}
