package com.fennotro.app.ui.groupchat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

internal class GroupAudioUploader(
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val snackbar: SnackbarHostState,
) : (File) -> Unit {
    /**
     * Upload and deletion of the file run in the given scope; a failure is shown in the snackbar.
     */
    override fun invoke(file: File) {
        scope.launch {
            if (!uploadGroupAudio(file, groupId)) snackbar.showSnackbar("Não foi possível enviar o áudio")
        }
    }
}
