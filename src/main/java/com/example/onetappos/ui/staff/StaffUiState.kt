/*
 * Staff list screen states: loading, an error message, or the loaded staff with a count and an
 * optional deleting id.
 */
package com.example.onetappos.ui.staff

import com.example.onetappos.data.model.UserDto

sealed interface StaffUiState {
    data object Loading : StaffUiState

    data class Error(val message: String) : StaffUiState

    data class Content(
        val staff: List<UserDto>,
        val newStaffCount: Int,
        val deletingId: String? = null,
    ) : StaffUiState
}
