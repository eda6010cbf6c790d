/*
 * Supplies a Koin definition lambda that builds an HttpTokenProvider from the Context resolved in
 * the given scope, ignoring any passed parameters.
 */
package app.di.modules2

import android.content.Context
import app.token.http.HttpTokenProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class HttpTokenProviderFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            HttpTokenProvider(scope.get<Context>())
        }
    }
}
