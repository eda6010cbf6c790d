/*
 * Supplies a Koin definition lambda that creates a TimeKeyWebService for the address held in the
 * base_url string resource.
 */
package app.di.modules2

import android.content.Context
import org.dorbezo.acid.R
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.lansaria.time_key.web_service.TimeKeyWebService

internal class TimeKeyServiceFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            val baseUrl = (scope.get<Context>()).getString(R.string.base_url)
            TimeKeyWebService.create(baseUrl)
        }
    }
}
