/*
 * Supplies a Koin definition lambda that builds a TimeKeyTimer for one TimeKey together with the
 * scope's Context.
 */
package app.di.modules2

import android.content.Context
import app.timing.TimeKeyTimer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.lansaria.access.key.TimeKey

internal class TimeKeyTimerFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            val key: TimeKey = parameters.component1()
            TimeKeyTimer(scope.get<Context>(), key)
        }
    }
}
