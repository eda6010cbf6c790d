/*
 * Service contract for QR codes: a blocking check that returns an Api result, and a suspending
 * fetch that returns the DemandResponse linked to the code.
 */
package app.access.qr;

import kotlin.coroutines.Continuation;

import app.access.demand.DemandResponse;
import org.lansaria.Api;

public interface QrCheckService {
    Api.MobileQRCheckResult checkQrCode(String qrCode);
    Object fetchDemand(String qrCode, Continuation<? super DemandResponse> continuation);
}
