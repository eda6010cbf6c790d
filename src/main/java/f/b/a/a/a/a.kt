package f.b.a.a.a

import android.content.Context
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class a(val b: Context) : Function2<Scope, DefinitionParameters, Context> {
    /**
     * Ignores both arguments and always returns the captured Context.
     */
    override fun invoke(p1: Scope, p2: DefinitionParameters): Context {
        return b
    }
}
