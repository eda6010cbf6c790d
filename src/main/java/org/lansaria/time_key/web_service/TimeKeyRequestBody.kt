package org.lansaria.time_key.web_service

import com.google.gson.annotations.SerializedName

/**
 * Every time-key call sends the phone's token; active and id are left out of the JSON when null.
 */
class TimeKeyRequestBody(
    @SerializedName(value = "token")
    val token: String,

    @SerializedName(value = "active")
    val active: Boolean? = null,

    @SerializedName(value = "id")
    val id: String? = null)
