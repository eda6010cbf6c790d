/*
 * Shared volatile map from string keys to SessionGroup objects, reached through a static instance
 * field.
 */
package app.session2;

import java.util.HashMap;
import java.util.Map;

public final class SessionRegistry {
    public static SessionRegistry instance;
    public volatile Map<String, SessionGroup> sessions = new HashMap<>();
}
