/*
 * Sets the shared viewer URL to the full form of the current user's cover_url, as built by
 * fullUrl.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.User
import com.fennotro.app.util.fullUrl

internal class ViewerUrlAction(private val currentUser: User, private val viewerUrl: MutableState<String?>) : () -> Unit {
        override fun invoke() {
            viewerUrl.value = fullUrl(currentUser.cover_url)
        }
    }
