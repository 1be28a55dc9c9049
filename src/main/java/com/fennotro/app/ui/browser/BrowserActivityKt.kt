package com.fennotro.app.ui.browser

import androidx.compose.ui.graphics.Color

/**
 * Colors stay private to this file.
 */
private val Amber = Color(0xFFF59E0B)

private val Danger = Color(0xFFEF4444)

private val Safe = Color(0xFF22C55E)

private val Surface1 = Color(0xFF111827)

private val Muted = Color(0xFF94A3B8)
