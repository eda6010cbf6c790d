package app.di.modules2

import app.access.qr.QrKeyService
import app.access.qr.simple.SimpleQrChecker
import app.session.SessionController
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.lansaria.requester.web_service.simple_key.SimpleKeyWebService

internal class KeyServiceFactory private constructor()
{
    companion object {
        /**
         * The caller supplies the CoroutineScope as the first definition parameter; the other
         * three dependencies come from the Koin scope.
         */
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { _instance: Scope, ctx: DefinitionParameters ->
            val coroutineScope: CoroutineScope = ctx.component1()
            QrKeyService(_instance.get<SimpleQrChecker>(), _instance.get<SessionController>(), _instance.get<SimpleKeyWebService>(), coroutineScope)
        }
    }
}
