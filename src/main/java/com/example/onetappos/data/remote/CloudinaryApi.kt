package com.example.onetappos.data.remote

import com.example.onetappos.BuildConfig
import com.example.onetappos.data.model.CloudinaryUploadResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Cloudinary's unsigned upload API, under the cloud name of the build.
 */
interface CloudinaryApi {
    @Multipart
    @POST(BuildConfig.CLOUDINARY_CLOUD_NAME + "/image/upload")
    suspend fun uploadImage(
        @Part file: MultipartBody.Part,
        @Part("upload_preset") uploadPreset: RequestBody
    ): CloudinaryUploadResponse

    @Multipart
    @POST(BuildConfig.CLOUDINARY_CLOUD_NAME + "/video/upload")
    suspend fun uploadVideo(
        @Part file: MultipartBody.Part,
        @Part("upload_preset") uploadPreset: RequestBody
    ): CloudinaryUploadResponse
}
