/*
 * Carries device identifiers and writes them to JSON under short lowercase keys, such as
 * serialNumber under "sn".
 */
package payload;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.json.JsonConvertible;

public class DeviceInfo implements JsonConvertible {
    public String androidId;
    public String imei;
    public String serialNumber;
    public String udid;
    public String upid;
    public String uuid;
    public String oaid;

    public DeviceInfo() {
        this.androidId = "";
        this.imei = "";
        this.serialNumber = "";
        this.udid = "";
        this.upid = "";
        this.uuid = "";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("androidid", this.androidId);
        // The constructor does not set oaid, and org.json's put removes the key when the value is
        // null, so "oaid" appears only after it is assigned.
        object.put("oaid", oaid);
        object.put("uuid", this.uuid);
        object.put("upid", this.upid);
        object.put("imei", this.imei);
        object.put("sn", this.serialNumber);
        object.put("udid", this.udid);
        return object;
    }
}
