/*
 * Supplies a Koin definition lambda that builds a KeyRequester from the Context resolved in the
 * given scope, ignoring any passed parameters.
 */
package app.di.modules2

import android.content.Context
import app.scan.timeout.KeyRequester
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class KeyRequesterFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            KeyRequester(scope.get<Context>())
        }
    }
}
