/*
 * Builds the list of menu entries a user may see from one fixed, ordered catalogue. The private
 * list is the only source of entries. moreItemsFor walks it on each call and keeps an entry only
 * when the caller's role is in its allowed set and its org flag, if it has one, is enabled. The
 * result keeps the catalogue's declaration order.
 */
package com.example.onetappos.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwapHoriz

import com.example.onetappos.data.model.Role

/**
 * Callers receive entries in this declaration order, because filtering preserves it. Entries
 * without an orgFlag (Overview, Wallet, Storefront, Staff and Settings) depend on role alone.
 * Customer Balances, Wallet, Storefront and Settings exclude INVENTORY_MANAGER, and Staff is
 * limited to OWNER and GENERAL_MANAGER.
 */
private val allMoreItems = listOf(
    MoreItem(
        route = Route.Dashboard,
        label = "Overview",
        icon = Icons.Filled.BarChart,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER, Role.INVENTORY_MANAGER),
    ),
    MoreItem(
        route = Route.StockLocations,
        label = "Stock Locations",
        icon = Icons.Filled.Store,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER, Role.INVENTORY_MANAGER),
        orgFlag = OrgNavFlag.STOCK_LOCATIONS,
    ),
    MoreItem(
        route = Route.StockMovements,
        label = "Stock Movements",
        icon = Icons.Filled.SwapHoriz,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER, Role.INVENTORY_MANAGER),
        orgFlag = OrgNavFlag.STOCK_MOVEMENTS,
    ),
    MoreItem(
        route = Route.Expenses,
        label = "Expenses",
        icon = Icons.Filled.Receipt,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER, Role.INVENTORY_MANAGER),
        orgFlag = OrgNavFlag.EXPENSES,
    ),
    MoreItem(
        route = Route.CustomerBalances,
        label = "Customer Balances",
        icon = Icons.Filled.AccountBalanceWallet,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER),
        orgFlag = OrgNavFlag.CUSTOMER_BALANCES,
    ),
    MoreItem(
        route = Route.Wallet,
        label = "Wallet",
        icon = Icons.Filled.Savings,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER),
    ),
    MoreItem(
        route = Route.Shop,
        label = "Storefront",
        icon = Icons.Filled.Storefront,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER),
    ),
    MoreItem(
        route = Route.Staff,
        label = "Staff",
        icon = Icons.Filled.Group,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER),
    ),
    MoreItem(
        route = Route.Settings,
        label = "Settings",
        icon = Icons.Filled.Settings,
        allowedRoles = setOf(Role.OWNER, Role.GENERAL_MANAGER, Role.BRANCH_MANAGER),
    ),
)

/**
 * Both checks must pass, and a null orgFlag skips the flag check. For example, INVENTORY_MANAGER
 * with orgFlags = {EXPENSES} gets Overview and Expenses only: Stock Locations and Stock Movements
 * lack their flags, and the remaining entries exclude that role. An empty flag set leaves only the
 * ungated entries, and a role found in no set yields an empty list.
 */
fun moreItemsFor(role: Role, orgFlags: Set<OrgNavFlag>): List<MoreItem> =
    allMoreItems.filter { item ->
        item.allowedRoles.contains(role) &&
            (item.orgFlag == null || item.orgFlag in orgFlags)
    }
