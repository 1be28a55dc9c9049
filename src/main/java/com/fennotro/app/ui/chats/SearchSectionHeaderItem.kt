/*
 * Adapts SearchSectionHeader into a lambda with a LazyItemScope receiver, for lazy list items.
 */
package com.fennotro.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val SearchSectionHeaderItem: @Composable LazyItemScope.() -> Unit = { SearchSectionHeader() }
