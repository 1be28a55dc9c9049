/*
 * Story navigation options that reuse an existing top entry instead of stacking a duplicate.
 */
package com.fennotro.app.ui.main

import androidx.navigation.NavOptionsBuilder

internal val storyNavOptions: NavOptionsBuilder.() -> Unit = {
    launchSingleTop = true
}
