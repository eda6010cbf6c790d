/*
 * Blocking check that turns one QR code string into an Api.MobileQRCheckResult.
 */
package app.access.qr.simple;

import org.lansaria.Api;

public interface SimpleQrChecker {
    Api.MobileQRCheckResult check(String qrCode);
}
