package app.keys.viewmodel

import android.content.Context
import app.client.core.animation.callbacks.getKoinInstance
import keys.model.ChooseItemMode
import keys.model.ToggleOption
import m.n.s
import m.n.t
import m.n.z
import org.lansaria.Api
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction

class KeyListViewModel(
    private val context: Context
) : z(), f.b.c.e {

    private var keys = Api.getKeys(context)

    val validKeys = s<List<Key>>(filterUsable(keys))
    val status = s<ChooseItemMode>(buildState(loading = true))
    val loading = s<Boolean>()
    val error = s<Boolean>()

    private val keyObserver: t<List<Key>> = KeysLoadObserver(this)

    private val isLoaded: Boolean
        get() = (status.d() is ToggleOption)

    init {
        Api.observeKeyChanges(keyObserver, m.h.b.f_2.D(this))
    }

    override fun b() {
        Api.removeKeyChangesObserver(keyObserver)
    }

    fun buildState(keys: List<Key> = Api.getKeys(context), loading: Boolean = false): ToggleOption {
        // Manual mode is on only when every key validates to NO_ACTION; an empty list gives 0 ==
        // 0, so isNotEmpty() keeps it off.
        val enableManual = (keys.map { it.validate() }.count { it == KeyAction.NO_ACTION } == keys.size)
                && keys.isNotEmpty()
        return ToggleOption(loading, enableManual)
    }

    /**
     * Keeps only keys whose action is USE or SHOW_PHONE_TIME_INVALID.
     */
    private fun filterUsable(keys: List<Key>) = keys.filter {
        val action = it.validate()
        action == KeyAction.USE || action == KeyAction.SHOW_PHONE_TIME_INVALID
    }

    override fun getKoin(): f.b.c.a {
        return getKoinInstance()
    }
}
