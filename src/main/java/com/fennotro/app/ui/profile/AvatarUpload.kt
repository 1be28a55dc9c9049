/*
 * Reads the picked image at the Uri fully into memory and passes the bytes to uploadBytes as a
 * JPEG avatar, with the user, callback and uploading flag.
 */
package com.fennotro.app.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.User

internal class AvatarUpload(
    private val context: Context,
    private val uri: Uri,
    private val currentUser: User?,
    private val onUserUpdated: (User) -> Unit,
    private val uploadingAvatar: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // If the resolver gives no stream, the call ends quietly and shows no toast.
            val stream = context.contentResolver.openInputStream(uri) ?: return
            val bytes = stream.use { it.readBytes() }
            uploadBytes(currentUser, onUserUpdated, uploadingAvatar, bytes, "image/jpeg", isAvatar = true)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is never shown as an upload error.
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, "Erro ao enviar a imagem. Tente de novo.", Toast.LENGTH_SHORT).show()
        }
    }
}
