/*
 * Media kind whose JSON form is the lowercase string given by @SerialName.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaType {
    @SerialName("image")
    IMAGE,
    @SerialName("video")
    VIDEO
}
