/*
 * Uploads a local file as the multipart part "userfile" to the relative path from
 * Config.NavURL.fileUploadAWS, passing the stored user and app IDs as numbers. It reports success
 * as true and I/O or HTTP failure as false.
 */
package com.norbefen.pro

import java.io.File
import java.io.IOException

import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.HttpException

class FileRepository {
    suspend fun uploadFile(file: File): Boolean {
        return try {
            val api = UploadFileApi.instance
            val uploadEndpoint = Config.NavURL.fileUploadAWS
            val body = MultipartBody.Part.createFormData(
                "userfile",
                file.name,
                file.asRequestBody())

            // Unset IDs read as "0" for the user and "1" for the app.
            api.uploadFile(uploadEndpoint, body, Config.user_id.toInt(), Config.app_id.toInt())
            true
        } catch (ioe: IOException) {
            ioe.printStackTrace()
            false
        } catch (he: HttpException) {
            he.printStackTrace()
            false
        }
    }
}
