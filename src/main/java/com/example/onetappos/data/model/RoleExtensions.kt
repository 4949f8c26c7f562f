/*
 * Maps roles to and from their wire strings, gives each a readable label, and lists the roles
 * offered for staff assignment.
 */
package com.example.onetappos.data.model

/**
 * These strings must match the SerialName values in Role, so hand-built API strings agree with
 * serialized JSON.
 */
val Role.apiValue: String
    get() = when (this) {
        Role.OWNER -> "owner"
        Role.GENERAL_MANAGER -> "generalManager"
        Role.BRANCH_MANAGER -> "branchManager"
        Role.CASHIER -> "cashier"
        Role.INVENTORY_MANAGER -> "inventoryManager"
    }

/**
 * Inverse of apiValue: an unknown or differently cased string gives null instead of throwing.
 */
fun roleFromApiValue(value: String): Role? = when (value) {
    "owner" -> Role.OWNER
    "generalManager" -> Role.GENERAL_MANAGER
    "branchManager" -> Role.BRANCH_MANAGER
    "cashier" -> Role.CASHIER
    "inventoryManager" -> Role.INVENTORY_MANAGER
    else -> null
}

val Role.displayName: String
    get() = when (this) {
        Role.OWNER -> "Owner"
        Role.GENERAL_MANAGER -> "General Manager"
        Role.BRANCH_MANAGER -> "Branch Manager"
        Role.CASHIER -> "Cashier"
        Role.INVENTORY_MANAGER -> "Inventory Manager"
    }

/**
 * Leaves out OWNER, so owner is never offered from this list.
 */
val assignableStaffRoles: List<Role> = listOf(
    Role.GENERAL_MANAGER,
    Role.BRANCH_MANAGER,
    Role.INVENTORY_MANAGER,
    Role.CASHIER,
)
