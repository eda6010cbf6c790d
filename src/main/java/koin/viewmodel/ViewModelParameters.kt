package koin.viewmodel

import kotlin.reflect.KClass
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Fields are only stored here; qualifier, from and parameters may each be null.
 */
class ViewModelParameters<T : Any>(
    val clazz: KClass<T>,
    val owner: LifecycleOwner,
    val qualifier: Qualifier?,
    val from: (() -> ViewModelStoreOwner)?,
    val parameters: (() -> DefinitionParameters)?
)
