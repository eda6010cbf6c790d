/*
 * Supplies a Koin definition lambda that builds a TokenFetcher from the Context and the
 * StringFetcher resolved in the given scope, ignoring any passed parameters.
 */
package app.di.modules2

import android.content.Context
import app.fetch.StringFetcher
import app.token.TokenFetcher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class TokenFetcherFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            TokenFetcher(scope.get<Context>(), scope.get<StringFetcher>())
        }
    }
}
