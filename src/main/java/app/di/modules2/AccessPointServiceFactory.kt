/*
 * Supplies a Koin definition lambda that builds an AccessPointService from the Context resolved in
 * the given scope, ignoring any passed parameters.
 */
package app.di.modules2

import android.content.Context
import app.access.point.AccessPointService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class AccessPointServiceFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            AccessPointService(scope.get<Context>())
        }
    }
}
