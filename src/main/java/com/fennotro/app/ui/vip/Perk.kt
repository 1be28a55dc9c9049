package com.fennotro.app.ui.vip

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so VipScreen can list the perks.
 */
internal data class Perk(val icon: ImageVector, val title: String, val text: String)
