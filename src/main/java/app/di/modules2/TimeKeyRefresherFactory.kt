/*
 * Supplies a Koin definition lambda that builds a TimeKeyRefresher around the SessionController
 * resolved from the given scope, ignoring any passed parameters.
 */
package app.di.modules2

import app.session.SessionController
import app.timekey.refresh.TimeKeyRefresher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class TimeKeyRefresherFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            TimeKeyRefresher(scope.get<SessionController>())
        }
    }
}
