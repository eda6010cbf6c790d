/*
 * Receives a map of header names to values to apply.
 */
package app.token.http;

import java.util.Map;

public interface HeaderConsumer {
    void applyHeaders(Map<String, String> map);
}
