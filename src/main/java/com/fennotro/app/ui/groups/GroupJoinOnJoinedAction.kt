/*
 * Wraps onJoined so that it reports g's own id, name and avatar.
 */
package com.fennotro.app.ui.groups

import com.fennotro.app.data.model.Group

internal fun GroupJoinOnJoinedAction(g: Group, onJoined: (Int,String,String?)->Unit): () -> Unit =
    { onJoined(g.id, g.name, g.avatar_url) }
