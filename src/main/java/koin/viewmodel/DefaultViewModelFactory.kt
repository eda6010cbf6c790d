package koin.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

class DefaultViewModelFactory(
    val scope: Scope,
    val parameters: ViewModelParameters<*>
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Builds from parameters.clazz, not modelClass; the cast to T is unchecked.
        return scope.get(parameters.clazz as KClass<Any>, parameters.qualifier, parameters.parameters) as T
    }
}
