/*
 * Request body that Gson writes as a JSON object with a single mobile_qr field.
 */
package org.lansaria.requester.web_service.simple_key

import com.google.gson.annotations.SerializedName

class RequestSimpleKeyBody(
    @SerializedName(value = "mobile_qr")
    val mobileQr: String)
