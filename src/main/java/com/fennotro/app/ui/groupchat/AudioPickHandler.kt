/*
 * Called with a picked audio Uri, stages it as a pending music attachment by clearing the shared
 * caption and replacing whatever pending media was set before.
 */
package com.fennotro.app.ui.groupchat

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fennotro.app.ui.components.PendingMedia

internal class AudioPickHandler(
    val pendingCaption: MutableState<String>,
    val pendingMedia: MutableState<PendingMedia?>
) : (Uri) -> Unit {
override fun invoke(
    uri: Uri
) {
                                    // lastPathSegment is null when the Uri has no path segments,
                                    // so the file name falls back to audio.
                                    val fileName = uri.lastPathSegment ?: "audio"
                                    pendingCaption.value = ""
                                    pendingMedia.value = PendingMedia(
                                        uri = uri,
                                        type = "music",
                                        fileName = fileName
                                    )
}
}
