/*
 * Koin definition that ignores its scope and parameters and returns the same held context every
 * call.
 */
package koin.android

import android.content.Context
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class ContextDefinition(val context: Context) : Function2<Scope, DefinitionParameters, Context> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): Context {
        return context
    }
}
