/*
 * Carries out the settings dialog's remove and rename actions for the key a holder was bound to,
 * through the holder's callback.
 */
package app.wallet.keys.view

import keys.model.KeyActionListener
import kotlinx.coroutines.launch
import org.lansaria.access.key.Key

class KeyActionHandler(private val holder: BaseKeyViewHolder, private val key: Key) :
    KeyActionListener {
    override fun onRemoveKey() {
        holder.callback?.onDeleteKey(key)
    }

    override fun onRenameKey() {
        // The rename runs in the holder's scope, offers the name the card shows, and writes the
        // returned name back into the name view.
        holder.scope.launch {
            holder.callback?.let { callback ->
                val name = if (key.name == key.defaultKeyName) {
                    holder.getKeyTypeLabel(key)
                } else {
                    key.name
                }
                holder.nameView.text = callback.renameKey(key, name)
            }
        }
    }
}
