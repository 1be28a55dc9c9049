/*
 * Sets viewerUrlState to the current user's avatar_url passed through fullUrl, using the user
 * captured at construction time.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.User
import com.fennotro.app.util.fullUrl

internal class ViewAvatarAction(
    private val currentUser: User?,
    private val viewerUrlState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        viewerUrlState.value = fullUrl(currentUser!!.avatar_url)
    }
}
