package app.di.modules2

import app.access.point.AccessPointService
import app.access.qr.QrCheckService
import app.access.qr.simple.SimpleQrChecker
import app.fetch.StringFetcher
import app.scan.timeout.KeyRequester
import app.scan.timeout.ResultSource
import app.session.SessionController
import app.timekey.refresh.TimeKeyRefresher
import app.timekey.storage.StorageCleaner
import app.timing.TimingService
import app.token.TokenProvider
import app.token.http.TokenHttpClient
import org.koin.dsl.module
import org.lansaria.requester.web_service.simple_key.SimpleKeyWebService
import org.lansaria.time_key.web_service.TimeKeyWebService

val AppModule = module {
    factory { StringFetcher() }
    factory { TimeKeyRefresher() }
    factory { QrCheckService() }
    factory { SessionController() }
    factory { AccessPointService() }
    // The two web services are single, so every consumer shares one instance; everything else is
    // created anew on each injection.
    single { TimeKeyWebService() }
    single { SimpleKeyWebService() }
    factory { TokenProvider() }
    factory { TokenHttpClient() }
    // Callers ask for ResultSource and get KeyRequester; get() has to resolve a Context, its only
    // constructor parameter.
    factory<ResultSource> { KeyRequester(get()) }
    factory { SimpleQrChecker() }
    factory { TimingService() }
    factory { StorageCleaner() }
}
