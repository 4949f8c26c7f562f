/*
 * Five staff roles, each serialized under the camelCase string in its SerialName rather than its
 * Kotlin constant name.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    @SerialName("owner")
    OWNER,

    @SerialName("generalManager")
    GENERAL_MANAGER,

    @SerialName("branchManager")
    BRANCH_MANAGER,

    @SerialName("cashier")
    CASHIER,

    @SerialName("inventoryManager")
    INVENTORY_MANAGER,
}
