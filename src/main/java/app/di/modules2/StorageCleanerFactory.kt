/*
 * Supplies a Koin definition lambda that builds a StorageKeyCleaner from the scope's Context and
 * SessionController, ignoring any passed parameters.
 */
package app.di.modules2

import android.content.Context
import app.session.SessionController
import app.timekey.storage.StorageKeyCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class StorageCleanerFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            StorageKeyCleaner(scope.get<Context>(), scope.get<SessionController>())
        }
    }
}
