/*
 * Immutable record of one event, written by toJson as an object with keys "event", "properties",
 * "type", "time" and "tag".
 */
package app.event.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.json.JsonConvertible;

/**
 * One recorded event, kept until a report delivers it.
 */
public class Event implements JsonConvertible {
    public final String eventId;
    public final JSONObject properties;
    public final String tag;
    public final String type;
    public final long time;

    public Event(String eventId, JSONObject properties, String tag, String type, long time) {
        this.eventId = eventId;
        this.properties = properties;
        this.tag = tag;
        this.type = type;
        this.time = time;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("event", eventId);
        // The JSONObject passed in is stored without copying, so changes made to it before a
        // report show up in the payload.
        object.put("properties", properties);
        object.put("type", type);
        object.put("time", time);
        object.put("tag", tag);
        return object;
    }
}
