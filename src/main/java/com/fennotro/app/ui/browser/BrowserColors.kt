package com.fennotro.app.ui.browser

import androidx.compose.ui.graphics.Color

/**
 * Colors shared by the browser screens.
 */
internal val Amber = Color(0xFFF59E0B)

internal val Danger = Color(0xFFEF4444)

internal val Safe = Color(0xFF22C55E)

internal val Surface1 = Color(0xFF111827)

internal val Muted = Color(0xFF94A3B8)
