package app.di.modules2

import android.content.Context
import app.fetch.StringFetcher
import app.token.TokenFetcher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ReaderServiceFactory private constructor()
{
    companion object {
        /**
         * The StringFetcher is resolved from the scope, so changing its binding changes how
         * TokenFetcher fetches.
         */
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { _instance: Scope, ctx: DefinitionParameters ->
            TokenFetcher(_instance.get<Context>(), _instance.get<StringFetcher>())
        }
    }
}
