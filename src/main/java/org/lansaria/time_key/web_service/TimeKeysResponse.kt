package org.lansaria.time_key.web_service

import com.google.gson.annotations.SerializedName
import org.lansaria.access.key.TimeKey
import java.util.Date

/**
 * Read from the result field of Response: the server's clock and this phone's keys, times in
 * milliseconds since the epoch.
 */
class TimeKeysResponse(
    @SerializedName(value = "server_time")
    var serverTime: Long,

    @SerializedName(value = "keys")
    var keys: List<TimeKeyResponse>)

class TimeKeyResponse(
    @SerializedName(value = "id")
    var id: String,

    @SerializedName(value = "mobile_id")
    var mobileId: String,

    @SerializedName(value = "date_from")
    var dateFrom: Long,

    @SerializedName(value = "date_till")
    var dateTill: Long) {

    fun toTimeKey(serverTime: Long): TimeKey {
        return TimeKey(TimeKey.STORAGE_ID_PREFIX + id, mobileId, Date(dateFrom), Date(dateTill), serverTime)
    }
}
