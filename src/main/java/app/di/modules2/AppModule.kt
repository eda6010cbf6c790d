/*
 * Registers the app's Koin bindings: most entries hand the Koin scope and the call's parameters to
 * a factory object's instance method, then cast the result to the interface that callers ask for.
 * Entries declared with factory build a new object on every lookup, while the two web service
 * entries declared with single are built once and shared.
 */
package app.di.modules2

import app.access.point.AccessPointService
import app.access.qr.QrCheckService
import app.access.qr.simple.SimpleQrChecker
import app.fetch.StringFetcher
import app.scan.timeout.KeyRequester
import app.scan.timeout.ResultSource
import app.session.SessionController
import app.timekey.refresh.Refresher
import app.timekey.refresh.TimeKeyRefresher
import app.timekey.storage.StorageCleaner
import app.timing.TimingService
import app.token.TokenProvider
import app.token.http.ActionHandler
import app.token.http.TokenHttpClient
import org.koin.dsl.bind
import org.koin.dsl.module
import org.lansaria.requester.web_service.simple_key.SimpleKeyWebService
import org.lansaria.time_key.web_service.TimeKeyWebService

val AppModule = module {
    factory { StringFetcherFactory.instance(this, it) as StringFetcher }
    // Also bound as Refresher, so a lookup by either type resolves through this same definition.
    factory { TimeKeyRefresherFactory.instance(this, it) as TimeKeyRefresher } bind Refresher::class
    factory { QrKeyServiceFactory.instance(this, it) as QrCheckService }
    factory { TimeKeyRemoteFactory.instance(this, it) as SessionController }
    factory { AccessPointServiceFactory.instance(this, it) as AccessPointService }
    single { TimeKeyServiceFactory.instance(this, it) as TimeKeyWebService }
    single { SimpleKeyServiceFactory.instance(this, it) as SimpleKeyWebService }
    factory { HttpTokenProviderFactory.instance(this, it) as TokenProvider }
    factory { TokenFetcherFactory.instance(this, it) as TokenHttpClient }
    // Built directly with the Context resolved from the container.
    factory<ResultSource> { KeyRequester(get()) }
    factory { SimpleQrKeyStoreFactory.instance(this, it) as SimpleQrChecker }
    factory { TimeKeyTimerFactory.instance(this, it) as TimingService }
    factory { StorageCleanerFactory.instance(this, it) as StorageCleaner }
    factory { ActionHandler(get()) }
}
