/*
 * Holds the stock location form's fields, agent list and choice, save progress and error text,
 * with defaults for a new store.
 */
package com.example.onetappos.ui.stocklocations

import com.example.onetappos.data.model.UserDto

data class StockLocationFormUiState(
    val isEditing: Boolean,
    val name: String = "",
    val type: String = "STORE",
    val users: List<UserDto> = emptyList(),
    val selectedAgent: UserDto? = null,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
)
