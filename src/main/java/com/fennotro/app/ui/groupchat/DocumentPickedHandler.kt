/*
 * Stores a picked document URI as the pending attachment in shared Compose state.
 */
package com.fennotro.app.ui.groupchat

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fennotro.app.ui.components.PendingMedia

internal class DocumentPickedHandler(
    private val pendingCaption: MutableState<String>,
    private val pendingMedia: MutableState<PendingMedia?>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // Clears the old caption; the file name falls back to "document" when the URI has no last
        // path segment.
        pendingCaption.value = ""; pendingMedia.value = PendingMedia(uri = uri, type = "document", fileName = uri.lastPathSegment ?: "document")
    }
}
