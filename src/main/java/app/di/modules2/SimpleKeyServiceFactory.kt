/*
 * Supplies a Koin definition lambda that creates a SimpleKeyWebService aimed at the authority held
 * in the key_issue_authority string resource.
 */
package app.di.modules2

import android.content.Context
import org.dorbezo.acid.R
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.lansaria.requester.web_service.simple_key.SimpleKeyWebService

internal class SimpleKeyServiceFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            val keyIssueAuthority = (scope.get<Context>()).getString(R.string.key_issue_authority)
            SimpleKeyWebService.create(keyIssueAuthority)
        }
    }
}
