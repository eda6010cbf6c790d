package app.access.qr

import app.access.demand.DemandFailure
import app.access.demand.DemandResponse
import app.access.demand.DemandSuccess
import app.access.qr.simple.SimpleQrChecker
import app.session.SessionController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.lansaria.Api
import org.lansaria.requester.web_service.simple_key.RequestSimpleKeyBody
import org.lansaria.requester.web_service.simple_key.SimpleKeyWebService
import retrofit2.HttpException

/**
 * Checks a mobile QR locally and exchanges a valid one for a personal key at the key-issue
 * server. The request runs in the given scope.
 */
class QrKeyService(
    private val checker: SimpleQrChecker,
    internal val session: SessionController,
    private val web: SimpleKeyWebService,
    private val scope: CoroutineScope
) : QrCheckService {

    override fun checkQrCode(qrCode: String): Api.MobileQRCheckResult = checker.check(qrCode)

    override suspend fun fetchDemand(qrCode: String): DemandResponse =
        when (checker.check(qrCode)) {
            Api.MobileQRCheckResult.VALID -> scope.async(Dispatchers.IO) { request(qrCode) }.await()
            Api.MobileQRCheckResult.ALREADY_EXIST -> DemandFailure(Api.RequestKeyResult.ALREADY_EXIST)
            else -> DemandFailure(Api.RequestKeyResult.REJECTED)
        }

    /**
     * A mobile id in the result is a success; an error answer or a 4xx status means the QR was
     * refused; any other failure (no connection, 5xx, unreadable body) is UNKNOWN.
     */
    private suspend fun request(qrCode: String): DemandResponse =
        try {
            val mobileId = web.getKey(RequestSimpleKeyBody(qrCode)).result?.mobileId
            if (mobileId != null) {
                DemandSuccess(Api.RequestKeyResult.SUCCESS, "P", mobileId)
            } else {
                DemandFailure(Api.RequestKeyResult.REJECTED)
            }
        } catch (e: HttpException) {
            DemandFailure(
                if (e.code() in 400..499) Api.RequestKeyResult.REJECTED else Api.RequestKeyResult.UNKNOWN
            )
        } catch (e: Exception) {
            DemandFailure(Api.RequestKeyResult.UNKNOWN)
        }
}
