/*
 * Declares two Retrofit POST calls whose target URL is passed on each call, built once on first
 * use against Config.NavURL.base with only the scalars converter. uploadFile sends a file part
 * together with uid and appid as a multipart form and returns nothing. setTokenID sends the device
 * id and type as form fields and returns the response body as a string.
 */
package com.norbefen.pro

import okhttp3.MultipartBody
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface UploadFileApi {
    @Multipart
    @POST
    suspend fun uploadFile(
        @Url url: String,
        @Part fileBody: MultipartBody.Part,
        @Part("uid") uId: Int,
        @Part("appid") appId: Int
    )

    /** The site answers a device with its token id, as plain text. */
    @FormUrlEncoded
    @POST
    suspend fun setTokenID(
        @Url url: String,
        @Field(id_deviceID) deviceId: String,
        @Field(id_type) type: String
    ): String

    companion object {
        val instance: UploadFileApi by lazy {
            Retrofit.Builder()
                .baseUrl(Config.NavURL.base)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(UploadFileApi::class.java)
        }
    }
}
