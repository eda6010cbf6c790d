package org.lansaria.requester.web_service

import com.google.gson.annotations.SerializedName

/**
 * The error field of Response; in this package it stands before kotlin.Error.
 */
class Error(
    @SerializedName(value = "code")
    var code: Int?,

    @SerializedName(value = "message")
    var message: String?
)
