/*
 * Holds the key list screen's state as LiveData built from the keys Api returns for the context.
 * Construction reads the keys, keeps only usable ones in validKeys, and starts status as a loading
 * state. The init block registers keyObserver with Api, and onCleared unregisters that same
 * instance. Each public action only launches its coroutine through launchInViewModel.
 */
package app.keys.viewmodel

import android.content.Context
import app.animation.callbacks.getKoinInstance
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.animation.callbacks.launchInViewModel
import keys.model.ChooseItemMode
import keys.model.ToggleOption
import org.lansaria.Api
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class KeyListViewModel(
    internal val context: Context
) : ViewModel(), KoinComponent {

    /**
     * Read once at construction; status later takes its own fresh read through buildState's
     * default argument rather than this field.
     */
    internal var keys = Api.getKeys(context)

    /**
     * If the keys validate to USE, NO_ACTION and SHOW_PHONE_TIME_INVALID, this keeps the first and
     * third.
     */
    val validKeys = MutableLiveData<List<Key>>(filterKeys(keys))
    /**
     * Starts with loading = true, so the screen shows a loading state before keys arrive.
     */
    val status = MutableLiveData<ToggleOption>(buildState(loading = true))
    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<Boolean>()

    /**
     * Property initializers run in declaration order, so this exists before init registers it;
     * onCleared must pass this same instance to remove it.
     */
    internal val keyObserver: Observer<List<Key>> = KeysLoadObserver(this)

    /**
     * A null status value gives false.
     */
    internal fun isLoaded() = status.value is ChooseItemMode

    init {
        Api.observeKeyChanges(keyObserver, viewModelScope)
    }

    override fun onCleared() {
        Api.removeKeyChangesObserver(keyObserver)
    }

    /**
     * Two keys that both validate to NO_ACTION give keysDisabled = true; one USE and one NO_ACTION
     * give 1 != 2, so false.
     */
    fun buildState(keys: List<Key> = Api.getKeys(context), loading: Boolean = false): ChooseItemMode {
        // Keys are disabled only when every key validates to NO_ACTION; an empty list gives 0 ==
        // 0, so isNotEmpty() keeps it off.
        val keysDisabled = (keys.map { it.validate() }.count { it == KeyAction.NO_ACTION } == keys.size)
                && keys.isNotEmpty()
        return ChooseItemMode(loading, keysDisabled)
    }

    internal fun filterKeys(keys: List<Key>) = keys.filter {
        val action = it.validate()
        action == KeyAction.USE || action == KeyAction.SHOW_PHONE_TIME_INVALID
    }

    /**
     * KoinComponent lookups in this class use the Koin instance that getKoinInstance returns.
     */
    override fun getKoin(): Koin {
        return getKoinInstance()
    }

    fun loadKeys() = launchInViewModel { loadKeysCoroutine() }

    fun checkKeys() = launchInViewModel { checkKeysCoroutine() }

    /**
     * Pull to refresh: the result goes to error, which stops the spinner.
     */
    fun syncKeys() = launchInViewModel { syncKeysCoroutine() }

    fun renameKey(key: Key, changedKeyName: String) = launchInViewModel { renameKeyCoroutine(key, changedKeyName) }

    fun setDefaultKey(key: Key, isDefault: Boolean) = launchInViewModel { setDefaultKeyCoroutine(key, isDefault) }

    fun removeKey(key: Key) = launchInViewModel { removeKeyCoroutine(key) }
}
