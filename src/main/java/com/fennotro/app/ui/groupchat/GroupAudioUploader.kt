package com.fennotro.app.ui.groupchat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

internal class GroupAudioUploader(
    private val scope: CoroutineScope,
    private val groupId: Int,
) : (File) -> Unit {
    /**
     * Upload and deletion of the file run in the given scope.
     */
    override fun invoke(file: File) {
        scope.launch {
            uploadGroupAudio(file, groupId)
        }
    }
}
