/*
 * Chooses the mobile id to use for a session. If Api reports a requested key id, only that key is
 * considered. Otherwise the first key that DefaultKeyFilter returns for the session's access point
 * is used. The result is null when no suitable key exists.
 */
package app.access.resolver;

import android.content.Context;

import java.util.List;

import app.scan.timeout.Session;
import app.bluetooth.link.SessionGuard;
import app.key.filter.DefaultKeyFilter;
import app.key.KeyStore.KeyRepository;
import org.lansaria.Api;
import org.lansaria.access.key.Key;
import org.lansaria.access.key.KeyAction;

public final class MobileIdResolver {
    public static final MobileIdResolver instance = new MobileIdResolver();

    public static final SessionGuard sessionGuard = new SessionGuard();

    /**
     * A non-null keyId that matches no stored key leaves key null, so the method falls through to
     * the filtered-key path below.
     */
    public final String resolveMobileId(Context context, Session session) {
        Key key;
        String keyId = Api.INSTANCE.getKeyIdForRequest$aclib_api2_7015_release();
        if (keyId != null) {
            key = KeyRepository.findKey(context, keyId);
        } else {
            key = null;
        }
        if (key != null) {
            // The key must validate to USE and its access point type must be among the session's
            // supported features; either failure rejects it.
            if (key.validate() == KeyAction.USE && session.features.supports(key.getAccessPointType$aclib_api2_7015_release())) {
                return key.getMobileId$aclib_api2_7015_release();
            }
            // A requested key that exists but is unusable returns null here and never falls back
            // to the other keys.
            return null;
        }
        // No requested key: fall back to the first key matching the session
        List<Key> keys = new DefaultKeyFilter(context).keysForAccessPoint(session);
        // Only the first matching key is used, so the filter's ordering decides which mobile id is
        // picked.
        if (keys.isEmpty()) return null;
        return keys.get(0).getMobileId$aclib_api2_7015_release();
    }
}
