package f.b.b.a

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

class b(
    val a: Scope,
    val b: a<*>
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Builds from b.clazz, not modelClass; the cast to T is unchecked.
        return a.get(b.clazz as KClass<Any>, b.c, b.e) as T
    }
}
