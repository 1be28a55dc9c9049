/*
 * Stages a picked Uri as pending media of type "image" and empties the caption, so a new selection
 * starts with no text.
 */
package com.fennotro.app.ui.groupchat

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fennotro.app.ui.components.PendingMedia

internal class PendingMediaSelection(
    private val pendingCaption: MutableState<String>,
    private val pendingMedia: MutableState<PendingMedia?>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        pendingCaption.value = ""
        pendingMedia.value = PendingMedia(uri = uri, type = "image")
    }
}
