package f.b.b.a

import kotlin.reflect.KClass
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Fields are only stored here; c, d and e may each be null.
 */
class a<T : Any>(
    val clazz: KClass<T>,
    val owner: LifecycleOwner,
    val c: Qualifier?,
    val d: (() -> ViewModelStoreOwner)?,
    val e: (() -> DefinitionParameters)?
)
