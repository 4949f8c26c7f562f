/*
 * Fields and flags of a staff form; isEditing must be given, and every other field defaults to
 * empty text, null or false.
 */
package com.example.onetappos.ui.staff

import com.example.onetappos.data.model.Role

data class StaffFormUiState(
    val isEditing: Boolean,
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phone: String = "",
    val role: Role? = null,
    val isSaving: Boolean = false,
    val errorMessage: String? = null
)
