/*
 * Retrofit client for the key endpoint. create builds an OkHttp client that carries
 * HttpInterceptor and binds it to a base URL with a Gson converter. It returns a proxy whose
 * suspending getKey posts the QR body and decodes the Response envelope.
 */
package org.lansaria.requester.web_service.simple_key

import com.google.gson.Gson

import org.lansaria.requester.web_service.Response
import org.lansaria.requester.web_service.interceptor.HttpInterceptor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface SimpleKeyWebService {

    /**
     * The leading slash makes Retrofit resolve this against the host root, dropping any path in
     * baseUrl.
     */
    @POST("/api/mobile_qr/")
    suspend fun getKey(@Body bodySimple: RequestSimpleKeyBody): Response<SimpleKeyResponse>

    companion object {

        private fun getHttpClient(): OkHttpClient {
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(HttpInterceptor())

            return httpClient.build()
        }

        // Each call builds a new client. Retrofit throws if baseUrl is malformed or has a path not
        // ending in a slash.
        fun create(baseUrl: String): SimpleKeyWebService {
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .build()

            return retrofit.create(SimpleKeyWebService::class.java)
        }
    }
}
