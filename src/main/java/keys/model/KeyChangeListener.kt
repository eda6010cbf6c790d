package keys.model

/**
 * Result of the change-key-name dialog.
 */
interface KeyChangeListener {
    fun onSave(keyName: String)

    fun onCancel()
}
