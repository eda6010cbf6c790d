/*
 * OkHttp interceptor that copies each outgoing request, adds a JSON content type and a fixed user
 * agent, then passes the copy down the chain.
 */
package org.lansaria.requester.web_service.interceptor

import okhttp3.Interceptor
import okhttp3.Response

class HttpInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        // add keeps existing values, so a request that already sets either header sends both.
        val headers = request
            .headers
            .newBuilder()
            .add("Content-Type", "application/json")
            .add("User-Agent", "Mobile ID")
            .build()

        return chain.proceed(builder.headers(headers).build())
    }
}
