package org.lansaria.time_key.web_service

import com.google.gson.Gson

import org.lansaria.requester.web_service.Response
import org.lansaria.requester.web_service.interceptor.HttpInterceptor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface TimeKeyWebService {

    @POST("/api/time_keys/")
    suspend fun getKeys(@Body body: TimeKeyRequestBody): Response<TimeKeysResponse>

    @POST("/api/time_keys/active/")
    suspend fun setActive(@Body body: TimeKeyRequestBody): Response<Boolean>

    @POST("/api/time_keys/remove/")
    suspend fun removeKey(@Body body: TimeKeyRequestBody): Response<Boolean>

    companion object {

        private fun getHttpClient(): OkHttpClient {
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(HttpInterceptor())

            return httpClient.build()
        }

        fun create(baseUrl: String): TimeKeyWebService {
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .build()

            return retrofit.create(TimeKeyWebService::class.java)
        }
    }
}
