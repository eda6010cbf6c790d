/*
 * Supplies a Koin definition lambda that builds a QrKeyService from the scope's SimpleQrChecker,
 * SessionController and SimpleKeyWebService, plus a CoroutineScope given by the caller.
 */
package app.di.modules2

import app.access.qr.QrKeyService
import app.access.qr.simple.SimpleQrChecker
import app.session.SessionController
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.lansaria.requester.web_service.simple_key.SimpleKeyWebService

internal class QrKeyServiceFactory private constructor()
{
    companion object {
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            val coroutineScope: CoroutineScope = parameters.component1()
            QrKeyService(scope.get<SimpleQrChecker>(), scope.get<SessionController>(), scope.get<SimpleKeyWebService>(), coroutineScope)
        }
    }
}
