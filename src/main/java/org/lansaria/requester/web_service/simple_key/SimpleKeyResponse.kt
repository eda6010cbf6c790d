/*
 * Payload read from the envelope's result, holding the mobile_id string the server returns.
 */
package org.lansaria.requester.web_service.simple_key

import com.google.gson.annotations.SerializedName

class SimpleKeyResponse(

    @SerializedName(value = "mobile_id")
    var mobileId: String)
