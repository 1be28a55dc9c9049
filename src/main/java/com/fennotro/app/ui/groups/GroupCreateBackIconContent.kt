package com.fennotro.app.ui.groups

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button for the group-create screen; pressing it only calls onBack, and the icon comes from
 * a shared composable singleton.
 */
internal class GroupCreateBackIconContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    override fun invoke() {
        IconButton(onClick = onBack) {
            ComposableSingletons.GroupCreateScreenKt.lambda2.invoke()
        }
    }
}
