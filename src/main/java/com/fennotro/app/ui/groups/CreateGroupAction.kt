/*
 * Creates a group from the form state and optionally attaches a photo, acting as a no-argument
 * callback. Calling it trims and checks the name synchronously, then launches a coroutine on the
 * given scope. The coroutine raises the creating flag, sends a create request, and, if a photo Uri
 * is set, reads that content and uploads it as multipart. It ends by passing the group to
 * onGroupCreated, with the returned url as avatar_url when the upload gave one. Errors and
 * progress go back through the shared MutableState holders.
 */
package com.fennotro.app.ui.groups

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.CreateGroupRequest
import com.fennotro.app.data.model.Group
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class CreateGroupAction(
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val onGroupCreated: (Group) -> Unit,
    private val creating: MutableState<Boolean>,
    private val description: MutableState<String>,
    private val adminsOnly: MutableState<Boolean>,
    private val photoUri: MutableState<Uri?>,
) : () -> Unit {

    override fun invoke() {
        val trimmedName = getName(name).trim()
        // Trimming first means a whitespace-only name such as "   " is rejected here, and no
        // coroutine is launched.
        if (trimmedName.isBlank()) {
            setError(error, "O nome do grupo é obrigatório")
            return
        }
        // A leftover message from an earlier attempt is cleared before the new request starts.
        setError(error, null)
        this@CreateGroupAction.scope.launch {
            setCreating(creating, true)
            try {
                // 1) Cria o grupo com nome/descrição/permissões
                val result = ApiClient.api.createGroup(
                    CreateGroupRequest(
                        name = trimmedName,
                        description = getDescription(description).trim(),
                        post_permission = if (getAdminsOnly(adminsOnly)) "admins" else "all",
                    )
                )
                // Success needs both the ok flag and a non-null group; the server's error text is
                // preferred over the generic one.
                if (!result.ok || result.group == null) {
                    setError(error, result.error ?: "Erro ao criar grupo")
                } else {
                    val group = result.group

                    // 2) Se houver foto selecionada, tenta fazer upload
                    val photoUri = getPhotoUri(photoUri)
                    if (photoUri != null) {
                        try {
                            // A null MIME type falls back to image/jpeg, while the part's file
                            // name is always photo.jpg whatever the type.
                            val mimeType = this@CreateGroupAction.context.contentResolver
                                .getType(photoUri) ?: "image/jpeg"
                            val stream = this@CreateGroupAction.context.contentResolver
                                .openInputStream(photoUri)
                            // A null stream skips the upload, and the group is still reported
                            // below without a photo.
                            if (stream != null) {
                                // The whole image is read into memory before the request body is
                                // built.
                                val bytes = stream.readBytes()
                                stream.close()
                                val filePart = MultipartBody.Part.createFormData(
                                    "file",
                                    "photo.jpg",
                                    bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
                                )
                                // A plain-text "photo" field is sent next to the file part.
                                val scopePart = "photo".toRequestBody("text/plain".toMediaTypeOrNull())
                                val photoResult =
                                    ApiClient.api.uploadGroupPhoto(group.id, scopePart, filePart)
                                // Only a returned url counts as success; otherwise the group is
                                // reported with its original avatar_url.
                                if (photoResult.url != null) {
                                    setCreating(creating, false)
                                    this@CreateGroupAction.onGroupCreated(group.copy(avatar_url = photoResult.url))
                                    return@launch
                                }
                            }
                        } catch (e: Exception) {
                            // A failed upload still reports the group without a photo
                        }
                    }

                    // Reached when there is no photo, the stream is null, no url came back, or the
                    // upload threw.
                    this@CreateGroupAction.onGroupCreated(group)
                }
            } catch (e: Exception) {
                // Any exception from the create request lands here, and so does one from
                // onGroupCreated on this path. Either way the user sees a fixed connection-failure
                // text and no group is reported.
                setError(error, "Falha na conexão. Tente novamente.")
            }
            // Runs after both success and error paths; the early return after a photo upload
            // clears creating itself.
            setCreating(creating, false)
        }
    }
}
