/*
 * Pairs a volatile active flag with one Session. Session is an inner class, so creating one clears
 * its group's active flag, while refresh renews only the token and the time. Each token is a UUID
 * with the dashes removed (32 hex characters), then an underscore and the timestamp, e.g. "<32
 * hex>_1000".
 */
package app.session2;

import java.util.UUID;

public class SessionGroup {
    public volatile boolean active = false;
    public Session session;

    public SessionGroup() {
        this.session = null;
    }

    public class Session {
        public String token = UUID.randomUUID().toString().replace("-", "");
        public long timestamp;
        public boolean valid;

        public Session(long timestamp) {
            this.token = this.token + "_" + timestamp;
            this.timestamp = timestamp;
            this.valid = true;
            active = false;
        }

        public final void refresh(long currentTime) {
            this.token = UUID.randomUUID().toString();
            this.token = this.token.replace("-", "");
            this.token = this.token + "_" + currentTime;
            this.timestamp = currentTime;
            this.valid = true;
        }
    }
}
