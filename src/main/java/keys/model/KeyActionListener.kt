package keys.model

/**
 * Actions offered by the key settings dialog.
 */
interface KeyActionListener {
    fun onRemoveKey()

    fun onRenameKey()
}
