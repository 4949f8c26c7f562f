package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * The list envelope of the API; other envelope keys are ignored.
 */
@Serializable
data class ListResponse<T>(
    val data: List<T>
)
