package com.example.onetappos.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.onetappos.data.model.Role

/**
 * A root-nav entry shown in the bottom bar. [allowedRoles] decides who sees it;
 * entries the current role cannot use are hidden. "More" is for everyone.
 */
data class BottomNavItem(
    val route: Route,
    val label: String,
    val icon: ImageVector,
    val allowedRoles: Set<Role>,
)
