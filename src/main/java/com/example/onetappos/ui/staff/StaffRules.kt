/*
 * Filters users down to staff roles and sets the thirty-day window used to count recent hires.
 */
package com.example.onetappos.ui.staff

import com.example.onetappos.data.model.UserDto
import com.example.onetappos.data.model.roleFromApiValue

// Roles listed on the staff screen, owners included.
private val staffRoles = setOf("owner", "generalManager", "branchManager", "cashier", "inventoryManager")

/**
 * A user counts only if its role is non-null, recognised by roleFromApiValue, and listed in
 * staffRoles.
 */
internal fun UserDto.isStaff(): Boolean =
    role != null && roleFromApiValue(role) != null && role in staffRoles

internal const val THIRTY_DAYS_MILLIS = 30L * 24 * 60 * 60 * 1000
