/*
 * Serializable request body that names a new expense category within an organization.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateExpenseCategoryRequest(
    val name: String,
    val organizationId: String
)
