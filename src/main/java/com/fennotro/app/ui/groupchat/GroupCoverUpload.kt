package com.fennotro.app.ui.groupchat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Any exception from the upload is swallowed, so callers get no signal of failure and both URL
 * states may stay unchanged.
 */
internal suspend fun uploadGroupCover(
    context: Context,
    groupId: Int,
    groupAvatarUrl: MutableState<String?>,
    groupCoverUrl: MutableState<String?>,
    uri: Uri,
) {
    try {
        uploadGroupPhoto(context, groupId, groupAvatarUrl, groupCoverUrl, uri, "cover")
    } catch (_: Exception) { }
}
