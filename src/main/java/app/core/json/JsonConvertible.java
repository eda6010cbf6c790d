package app.core.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the report payload that writes itself as JSON.
 */
public interface JsonConvertible {
    JSONObject toJson() throws JSONException;
}
