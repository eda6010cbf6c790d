/*
 * Supplies a Koin definition lambda that builds a TimeKeyRemote from three dependencies resolved
 * in the given scope: the Context, a TimeKeyWebService and a TokenProvider; passed parameters are
 * ignored.
 */
package app.di.modules2

import android.content.Context
import app.session.TimeKeyRemote
import app.token.TokenProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.lansaria.time_key.web_service.TimeKeyWebService

internal class TimeKeyRemoteFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            TimeKeyRemote(scope.get<Context>(), scope.get<TimeKeyWebService>(), scope.get<TokenProvider>())
        }
    }
}
