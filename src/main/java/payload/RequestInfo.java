/*
 * Request envelope fields written to JSON, with protocol_version and compress_mode both fixed at
 * "1".
 */
package payload;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.json.JsonConvertible;

public class RequestInfo implements JsonConvertible {
    public String cipher;
    public String timestamp;
    public String serviceTag;
    public String requestId;
    public String serviceId;
    public String appId;
    public String hmac;
    public RequestInfo() {
        // Only hmac gets a default. The other fields start null and are left out of the JSON until
        // they are set.
        hmac = "";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("protocol_version", "1");
        object.put("compress_mode", "1");
        object.put("serviceid", this.serviceId);
        object.put("appid", this.appId);
        object.put("hmac", this.hmac);
        // The cipher field is written under the key "chifer".
        object.put("chifer", this.cipher);
        object.put("timestamp", this.timestamp);
        object.put("servicetag", this.serviceTag);
        object.put("requestid", this.requestId);
        return object;
    }
}
