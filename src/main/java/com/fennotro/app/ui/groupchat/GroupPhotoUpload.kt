package com.fennotro.app.ui.groupchat

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

/**
 * Any exception from the upload shows an error in the snackbar, and both URL states stay
 * unchanged.
 */
internal suspend fun uploadGroupProfilePhoto(
    context: Context,
    groupId: Int,
    groupAvatarUrl: MutableState<String?>,
    groupCoverUrl: MutableState<String?>,
    uri: Uri,
    snackbar: SnackbarHostState,
) {
    try {
        uploadGroupPhoto(context, groupId, groupAvatarUrl, groupCoverUrl, uri, "photo")
    } catch (_: Exception) { snackbar.showSnackbar("Não foi possível alterar a foto") }
}
