/*
 * Koin definition that ignores scope and parameters and casts the held context to Application,
 * throwing ClassCastException otherwise.
 */
package koin.android

import android.app.Application
import android.content.Context
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class ApplicationDefinition(val context: Context) : Function2<Scope, DefinitionParameters, Application> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): Application {
        return context as Application
    }
}
