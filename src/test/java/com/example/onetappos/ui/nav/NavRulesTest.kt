/*
 * Checks the navigation rules as plain functions. It covers which bottom tabs each role gets and
 * which More items a role gets for a given set of organization flags, comparing labels in order.
 */
package com.example.onetappos.ui.nav

import com.example.onetappos.data.model.Role
import org.junit.Assert.assertEquals
import org.junit.Test

class NavRulesTest {
    @Test
    fun bottomTabsPerRole() {
        fun tabs(role: Role) = bottomNavItemsFor(role).map { it.label }
        // Owners, general managers and branch managers share the full tab row; cashiers lose
        // Products, and inventory managers get only Products and More.
        val managers = listOf("New Order", "Sales", "Products", "More")
        assertEquals(managers, tabs(Role.OWNER))
        assertEquals(managers, tabs(Role.GENERAL_MANAGER))
        assertEquals(managers, tabs(Role.BRANCH_MANAGER))
        assertEquals(listOf("New Order", "Sales", "More"), tabs(Role.CASHIER))
        assertEquals(listOf("Products", "More"), tabs(Role.INVENTORY_MANAGER))
    }

    @Test
    fun moreItemsPerRoleAndFlags() {
        fun items(role: Role, flags: Set<OrgNavFlag>) = moreItemsFor(role, flags).map { it.label }
        val all = OrgNavFlag.entries.toSet()
        // With no flags a branch manager keeps only these four items.
        assertEquals(listOf("Overview", "Wallet", "Storefront", "Settings"), items(Role.BRANCH_MANAGER, emptySet()))
        assertEquals(
            listOf("Overview", "Stock Locations", "Stock Movements", "Expenses"),
            items(Role.INVENTORY_MANAGER, all),
        )
        assertEquals(
            listOf("Overview", "Stock Locations", "Stock Movements", "Expenses", "Customer Balances",
                "Wallet", "Storefront", "Staff", "Settings"),
            items(Role.OWNER, all),
        )
        // With only EXPENSES, a general manager gains Expenses but none of the other flagged
        // items, and still gets Staff.
        assertEquals(listOf("Overview", "Expenses", "Wallet", "Storefront", "Staff", "Settings"),
            items(Role.GENERAL_MANAGER, setOf(OrgNavFlag.EXPENSES)))
        // Cashiers get no More items even with every flag.
        assertEquals(emptyList<String>(), items(Role.CASHIER, all))
    }
}
