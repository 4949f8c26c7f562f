/*
 * Holds a category for kotlinx serialization; a missing description decodes as null.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: String,
    val name: String,
    val description: String? = null
)
