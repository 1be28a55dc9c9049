/*
 * Callback that opens one group with its id, name and avatar URL, passing an empty string when the
 * URL is null.
 */
package com.fennotro.app.ui.groups

import com.fennotro.app.data.model.Group

internal class OpenGroupAction(private val onOpenGroup: (Int, String, String) -> Unit, private val group: Group) : () -> Unit {
    override fun invoke() { onOpenGroup(group.id, group.name, group.avatar_url ?: "") }
}
