/*
 * Supplies a Koin definition lambda that returns a new DefaultStringFetcher, needing nothing from
 * the scope or the parameters.
 */
package app.di.modules2

import app.fetch.DefaultStringFetcher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class StringFetcherFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            DefaultStringFetcher()
        }
    }
}
