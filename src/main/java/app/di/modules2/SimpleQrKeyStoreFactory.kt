/*
 * Koin definition that resolves a Context from the calling scope to build a SimpleQrKeyStore, with
 * its private constructor leaving only the companion's instance usable and definition parameters
 * unused.
 */
package app.di.modules2

import android.content.Context
import app.access.qr.simple.SimpleQrKeyStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class SimpleQrKeyStoreFactory private constructor()
{
    companion object {
        /**
         * Binds SimpleQrKeyStore, not app.key.KeyStore, built from the scope's Context.
         */
        val instance: Function2 <Scope, DefinitionParameters, Any> = 
        { scope: Scope, parameters: DefinitionParameters ->
            SimpleQrKeyStore(scope.get<Context>())
        }
    }
}
