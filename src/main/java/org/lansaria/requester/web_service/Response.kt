/*
 * Generic JSON envelope whose result and error fields Gson fills from a server reply.
 */
package org.lansaria.requester.web_service

import com.google.gson.annotations.SerializedName

class Response<T>(
    @SerializedName(value = "result")
    var result: T?,

    @SerializedName(value = "error")
    var error: Error?
)
