package com.fennotro.app.ui.vip

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so it is usable only inside this file.
 */
private data class Perk(val icon: ImageVector, val title: String, val text: String)
