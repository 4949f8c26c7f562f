/*
 * Models a vendor picker screen as exactly one of three states: loading, failed with a message, or
 * showing vendors plus new-vendor name, email and phone.
 */
package com.example.onetappos.ui.products

import com.example.onetappos.data.model.UserDto

sealed interface VendorPickerState {
    data object Loading : VendorPickerState

    data class Error(val message: String) : VendorPickerState

    /**
     * Every field but vendors has a default, so Content(vendors) starts with blank text,
     * isSubmitting false, and null deletingId and errorMessage.
     */
    data class Content(
        val vendors: List<UserDto>,
        val newName: String = "",
        val newEmail: String = "",
        val newPhone: String = "",
        val isSubmitting: Boolean = false,
        val deletingId: String? = null,
        val errorMessage: String? = null
    ) : VendorPickerState
}
