/*
 * Provides a reusable search icon as a composable lambda.
 */
package com.fennotro.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null content description marks it as decorative for accessibility services.
 */
internal val SearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}
