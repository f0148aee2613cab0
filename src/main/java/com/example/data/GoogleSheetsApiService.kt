/*
 * Declares Retrofit form-encoded POST calls for login and registration against a script endpoint
 * whose full URL is passed with each call, and builds the client that serves them. Each call sends
 * an action field with the user fields. It returns the raw Response, so callers can check the
 * status before reading the Moshi-parsed body.
 */
package com.example.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface GoogleSheetsApiService {

    /**
     * The password form field carries the passwordHash argument as given; nothing here hashes it.
     */
    @FormUrlEncoded
    @POST
    suspend fun login(
        @Url url: String,
        @Field("action") action: String,
        @Field("email") email: String,
        @Field("password") passwordHash: String
    ): Response<GoogleSheetsResponse>

    @FormUrlEncoded
    @POST
    suspend fun register(
        @Url url: String,
        @Field("action") action: String,
        @Field("fullName") fullName: String,
        @Field("email") email: String,
        @Field("phoneNumber") phoneNumber: String,
        @Field("password") passwordHash: String,
        @Field("profilePicture") profilePicture: String,
        @Field("userId") userId: String
    ): Response<GoogleSheetsResponse>

    companion object {
        private const val BASE_URL = "https://script.google.com/"

        fun create(): GoogleSheetsApiService {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
            return retrofit.create(GoogleSheetsApiService::class.java)
        }
    }
}
