/*
 * Renders a date separator for one group message, passing only its creation timestamp.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.Composable
import com.fennotro.app.data.model.GroupMessage

internal class GroupDateSeparatorItem(
    private val msg: GroupMessage,
) {
    @Composable
    operator fun invoke() {
        GroupDateSeparator(msg.created_at)
    }
}
