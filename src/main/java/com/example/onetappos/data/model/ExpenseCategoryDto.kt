/*
 * Expense category's id and name, decoded from backend JSON.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class ExpenseCategoryDto(
    val id: String,
    val name: String,
)
