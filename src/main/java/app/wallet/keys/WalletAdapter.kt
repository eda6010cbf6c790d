/*
 * Maps each wallet key to a card in a card stack. getItemViewType sorts keys into five view types
 * by class, and onCreateViewHolder builds the matching holder with its layout. onBindViewHolder
 * then hands the key to that holder's bind. Every holder gets the same coroutine scope and
 * callback, which it later uses for rename, delete and default changes.
 */
package app.wallet.keys

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.cards.stack.CardStackAdapter
import app.wallet.keys.view.BaseKeyViewHolder
import app.wallet.keys.view.CompanyKeyViewHolder
import app.wallet.keys.view.EncryptedKeyViewHolder
import app.wallet.keys.view.NetworkKeyViewHolder
import app.wallet.keys.view.PersonalKeyViewHolder
import app.wallet.keys.view.TimeKeyViewHolder
import keys.model.KeyCallback
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R
import org.dorbezo.acid.keys_settings.cards_stack.CardStackView
import org.lansaria.access.key.CompanyKey
import org.lansaria.access.key.EncryptedKey
import org.lansaria.access.key.Key
import org.lansaria.access.key.NetworkKey
import org.lansaria.access.key.PersonalKey

class WalletAdapter(
    context: Context,
    private val scope: CoroutineScope,
    private val callback: KeyCallback?,
    enabled: Boolean
) : CardStackAdapter<Key>(context, enabled) {

    /**
     * The first matching branch wins. Any key that is none of the four listed classes falls to
     * type 4 and is shown as a time key.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is NetworkKey -> 0
            is CompanyKey -> 1
            is EncryptedKey -> 2
            is PersonalKey -> 3
            else -> 4
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CardStackView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent?.context)
        return when (viewType) {
            // NetworkKey (type 0) is shown by NetworkKeyViewHolder.
            0 -> NetworkKeyViewHolder(
                layoutInflater.inflate(R.layout.simple_key_wallet_view, parent, false), scope, callback
            )
            // Types 0 to 3 all inflate the same simple layout, whose view ids SimpleKeyViewHolder
            // looks up. Only type 4 uses the time key layout.
            1 -> CompanyKeyViewHolder(
                layoutInflater.inflate(R.layout.simple_key_wallet_view, parent, false), scope, callback
            )
            2 -> EncryptedKeyViewHolder(
                layoutInflater.inflate(R.layout.simple_key_wallet_view, parent, false), scope, callback
            )
            3 -> PersonalKeyViewHolder(
                layoutInflater.inflate(R.layout.simple_key_wallet_view, parent, false), scope, callback
            )
            else -> TimeKeyViewHolder(
                layoutInflater.inflate(R.layout.time_key_wallet_view, parent, false), scope, callback
            )
        }
    }

    /**
     * An item that is not a Key, or a holder that is not a BaseKeyViewHolder, is left unbound.
     */
    override fun onBindViewHolder(item: Any?, position: Int, holder: CardStackView.ViewHolder?) {
        (item as? Key)?.let {
            (holder as? BaseKeyViewHolder)?.bind(it)
        }
    }
}
