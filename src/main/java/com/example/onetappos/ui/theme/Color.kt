/*
 * Holds the fixed colors for a light and a dark Material 3 color scheme, with one internal
 * constant per color role. Many roles have no value of their own and instead point at an earlier
 * constant. Changing a base value such as PrimaryLight therefore also changes every role that
 * refers to it. Each alias is declared below the value it copies.
 */
package com.example.onetappos.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal is a 32-bit ARGB value whose leading FF byte makes the color fully opaque, and each
 * On* partner is the color drawn on top of its role.
 */
internal val PrimaryLight = Color(0xFFD4A017)
internal val OnPrimaryLight = Color(0xFFFFFFFF)
internal val PrimaryContainerLight = Color(0xFFFDF0C9)
internal val OnPrimaryContainerLight = Color(0xFFB8860B)

/**
 * Dark primary keeps the light value, while the container and its content color trade places with
 * their light counterparts, so PrimaryContainerDark equals OnPrimaryContainerLight and
 * OnPrimaryContainerDark equals PrimaryContainerLight.
 */
internal val PrimaryDark = Color(0xFFD4A017)
internal val OnPrimaryDark = Color(0xFFF8FAFC)
internal val PrimaryContainerDark = Color(0xFFB8860B)
internal val OnPrimaryContainerDark = Color(0xFFFDF0C9)

/**
 * Secondary roles are plain aliases of the matching primary roles, so the secondary accent always
 * follows primary in both themes.
 */
internal val SecondaryLight = PrimaryLight
internal val OnSecondaryLight = OnPrimaryLight
internal val SecondaryContainerLight = PrimaryContainerLight
internal val OnSecondaryContainerLight = OnPrimaryContainerLight

internal val SecondaryDark = PrimaryDark
internal val OnSecondaryDark = OnPrimaryDark
internal val SecondaryContainerDark = PrimaryContainerDark
internal val OnSecondaryContainerDark = OnPrimaryContainerDark

internal val TertiaryLight = Color(0xFFB45309)
internal val OnTertiaryLight = Color(0xFFFFFFFF)
internal val TertiaryContainerLight = Color(0xFFFFFBEB)
internal val OnTertiaryContainerLight = Color(0xFF78350F)

internal val TertiaryDark = Color(0xFFFBBF24)
internal val OnTertiaryDark = Color(0xFF451A03)
/**
 * Only the container here reuses a light value, OnTertiaryContainerLight; its content color is a
 * separate value.
 */
internal val TertiaryContainerDark = Color(0xFF78350F)
internal val OnTertiaryContainerDark = Color(0xFFFEF3C7)

internal val ErrorLight = Color(0xFFEF4444)
internal val OnErrorLight = Color(0xFFFFFFFF)
internal val ErrorContainerLight = Color(0xFFFEE2E2)
internal val OnErrorContainerLight = Color(0xFF7F1D1D)

/**
 * As with primary, the dark error container and its content color swap the light
 * ErrorContainerLight and OnErrorContainerLight values.
 */
internal val ErrorDark = Color(0xFFF87171)
internal val OnErrorDark = Color(0xFF450A0A)
internal val ErrorContainerDark = Color(0xFF7F1D1D)
internal val OnErrorContainerDark = Color(0xFFFEE2E2)

internal val BackgroundLight = Color(0xFFFAF8F5)
internal val OnBackgroundLight = Color(0xFF020617)
internal val SurfaceLight = Color(0xFFFFFFFF)
internal val OnSurfaceLight = Color(0xFF020617)
internal val SurfaceVariantLight = Color(0xFFF1F5F9)
internal val OnSurfaceVariantLight = Color(0xFF64748B)
internal val OutlineLight = Color(0xFFE2E8F0)
internal val OutlineVariantLight = Color(0xFFF1F5F9)
internal val InverseSurfaceLight = Color(0xFF1E293B)
internal val InverseOnSurfaceLight = Color(0xFFF8FAFC)

/**
 * Background and surface share one value in the dark theme, and OutlineDark repeats
 * SurfaceVariantDark.
 */
internal val BackgroundDark = Color(0xFF020617)
internal val OnBackgroundDark = Color(0xFFF8FAFC)
internal val SurfaceDark = Color(0xFF020617)
internal val OnSurfaceDark = Color(0xFFF8FAFC)
internal val SurfaceVariantDark = Color(0xFF1E293B)
internal val OnSurfaceVariantDark = Color(0xFF94A3B8)
internal val OutlineDark = Color(0xFF1E293B)
internal val OutlineVariantDark = Color(0xFF334155)
internal val InverseSurfaceDark = Color(0xFFFFFFFF)
internal val InverseOnSurfaceDark = Color(0xFF020617)
/**
 * The scrim has a single value with no light or dark variant.
 */
internal val ScrimColor = Color(0xFF000000)

/**
 * Every light container tier and SurfaceBright reuse SurfaceLight, so there is no tonal step
 * between containers; only SurfaceDim differs, taking BackgroundLight.
 */
internal val SurfaceContainerLowestLight = SurfaceLight
internal val SurfaceContainerLowLight = SurfaceLight
internal val SurfaceContainerLight = SurfaceLight
internal val SurfaceContainerHighLight = SurfaceLight
internal val SurfaceContainerHighestLight = SurfaceLight
internal val SurfaceBrightLight = SurfaceLight
internal val SurfaceDimLight = BackgroundLight

/**
 * Dark tiers split in two: lowest, low and dim match SurfaceDark, while the middle and upper tiers
 * and SurfaceBright reuse SurfaceVariantDark.
 */
internal val SurfaceContainerLowestDark = SurfaceDark
internal val SurfaceContainerLowDark = SurfaceDark
internal val SurfaceContainerDark = SurfaceVariantDark
internal val SurfaceContainerHighDark = SurfaceVariantDark
internal val SurfaceContainerHighestDark = SurfaceVariantDark
internal val SurfaceBrightDark = SurfaceVariantDark
internal val SurfaceDimDark = SurfaceDark

/**
 * Fixed roles have no theme suffix and are built only from light-palette constants, so both
 * schemes get the same values.
 */
internal val PrimaryFixed = PrimaryContainerLight
internal val PrimaryFixedDim = PrimaryLight
internal val OnPrimaryFixed = OnPrimaryContainerLight
internal val OnPrimaryFixedVariant = OnPrimaryContainerLight
internal val SecondaryFixed = PrimaryFixed
internal val SecondaryFixedDim = PrimaryFixedDim
internal val OnSecondaryFixed = OnPrimaryFixed
internal val OnSecondaryFixedVariant = OnPrimaryFixedVariant
internal val TertiaryFixed = TertiaryContainerLight
internal val TertiaryFixedDim = TertiaryLight
internal val OnTertiaryFixed = OnTertiaryContainerLight
internal val OnTertiaryFixedVariant = OnTertiaryContainerLight
