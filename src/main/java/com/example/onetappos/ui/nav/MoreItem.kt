/*
 * Holds one menu entry plus the role set and optional org flag that decide whether it is shown.
 */
package com.example.onetappos.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

import com.example.onetappos.data.model.Role

data class MoreItem(
    val route: Route,
    val label: String,
    val icon: ImageVector,
    val allowedRoles: Set<Role>,
    val orgFlag: OrgNavFlag? = null,
)
