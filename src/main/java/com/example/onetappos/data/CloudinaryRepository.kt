/*
 * Uploads a local image or video file through CloudinaryApi and yields the secure URL of the
 * stored media. Both methods build the same multipart request and differ only in the media type of
 * the file part. Each runs inside safeApiCall, so callers get an ApiResult.
 */
package com.example.onetappos.data

import com.example.onetappos.data.remote.CloudinaryApi
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sent as a plain-text part with every upload.
 */
private const val UPLOAD_PRESET = "rnfgyr7c"

class CloudinaryRepository(private val api: CloudinaryApi) {

    suspend fun uploadImage(file: File): ApiResult<String> = safeApiCall {
        val requestBody = file.asRequestBody("image/*".toMediaType())
        // The form field is named "file" and keeps the local file name.
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
        val preset = UPLOAD_PRESET.toRequestBody("text/plain".toMediaType())
        api.uploadImage(part, preset).secureUrl
    }

    suspend fun uploadVideo(file: File): ApiResult<String> = safeApiCall {
        val requestBody = file.asRequestBody("video/*".toMediaType())
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
        val preset = UPLOAD_PRESET.toRequestBody("text/plain".toMediaType())
        api.uploadVideo(part, preset).secureUrl
    }
}
