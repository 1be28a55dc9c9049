/*
 * Click handler for a group that either opens it or stores it as the pending join target.
 * groupOpenAction returns this handler as a plain callback.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.Group

internal class JoinOrOpenAction(private val group: Group, private val onOpenGroup: (Int, String, String) -> Unit, private val joinTarget: MutableState<Group?>) : () -> Unit {
    /**
     * Any is_member value other than 1 counts as not joined. A null avatar URL is passed on as an
     * empty string.
     */
    override fun invoke() { if (group.is_member != 1) joinTarget.value = group else onOpenGroup(group.id, group.name, group.avatar_url ?: "") }
}

internal fun groupOpenAction(g: Group, onOpenGroup: (Int, String, String) -> Unit, joinTarget: MutableState<Group?>): () -> Unit =
    JoinOrOpenAction(g, onOpenGroup, joinTarget)
