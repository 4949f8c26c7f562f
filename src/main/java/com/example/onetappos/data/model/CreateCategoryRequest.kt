/*
 * Serializable request body that carries only the name of a category to be created.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCategoryRequest(
    val name: String
)
