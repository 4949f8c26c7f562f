/*
 * Defines the ordered bottom-bar entries with the roles allowed to see each. The role filter and
 * the root-route check both derive from this one list. Filtering keeps list order, so the bar's
 * order follows this list. The root-route check ignores role, so a route stays a root even for
 * users who cannot see its entry.
 */
package com.example.onetappos.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PointOfSale
import com.example.onetappos.data.model.Role

/**
 * Because More allows every role, each role gets at least one entry; an INVENTORY_MANAGER, for
 * example, sees only Products and More.
 */
private val allBottomNavItems = listOf(
    BottomNavItem(
        route = Route.Home,
        label = "New Order",
        icon = Icons.Filled.PointOfSale,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER, Role.CASHIER),
    ),
    BottomNavItem(
        route = Route.SalesHistory,
        label = "Sales",
        icon = Icons.AutoMirrored.Filled.ReceiptLong,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER, Role.CASHIER),
    ),
    BottomNavItem(
        route = Route.Products,
        label = "Products",
        icon = Icons.Filled.Inventory2,
        allowedRoles = setOf(
            Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER, Role.INVENTORY_MANAGER,
        ),
    ),
    BottomNavItem(
        route = Route.More,
        label = "More",
        icon = Icons.Filled.MoreHoriz,
        allowedRoles = Role.entries.toSet(),
    ),
)

/** The bottom-nav entries a given user should see (role-gated, non-empty). */
fun bottomNavItemsFor(role: Role): List<BottomNavItem> =
    allBottomNavItems.filter { role in it.allowedRoles }

/** Whether [route] is a root destination that belongs on the bottom nav. */
fun isBottomNavRoute(route: Route): Boolean = allBottomNavItems.any { it.route == route }
