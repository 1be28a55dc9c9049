/*
 * Builds the final sticker from the processed editor bitmap and uploads it, as a no-argument
 * callback. The bitmap is read when invoke is called. A coroutine on the given scope then composes
 * background, border and text through buildFinalBitmap, encodes the result as PNG and posts it as
 * a multipart part. On success it reloads the sticker list and resets the editor. creatingMsg is
 * set while the work runs and cleared on each failure path; on success it is passed to resetEditor
 * with the other state.
 */
package com.fennotro.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Sticker
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class StickerCreateAction(
    private val scope: CoroutineScope,
    private val processedBitmap: MutableState<Bitmap?>,
    private val uploadError: MutableState<String?>,
    private val creatingMsg: MutableState<String?>,
    private val selectedBgColor: MutableState<Color?>,
    private val selectedBorderColor: MutableState<Color?>,
    private val stickerText: MutableState<String>,
    private val textOffsetFracX: MutableFloatState,
    private val textOffsetFracY: MutableFloatState,
    private val backgroundRemoved: MutableState<Boolean>,
    private val stickers: MutableState<List<Sticker>>,
    private val editorBitmap: MutableState<Bitmap?>,
    private val segError: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // Without a processed bitmap nothing is launched: the error is set at once and creatingMsg
        // is left as it was.
        val src = processedBitmap.value ?: run {
            uploadError.value = "Figurinha não pôde ser criada. Tente novamente."
            return
        }
        // Colors, text, offsets and the backgroundRemoved flag are read when the coroutine runs;
        // only src was captured before launch.
        scope.launch {
            creatingMsg.value = "Criando figurinha..."
            uploadError.value = null
            try {
                val finalBitmap = buildFinalBitmap(
                    source = src,
                    bgColor = selectedBgColor.value,
                    borderColor = selectedBorderColor.value,
                    text = stickerText.value,
                    offsetFracX = textOffsetFracX.floatValue,
                    offsetFracY = textOffsetFracY.floatValue,
                    backgroundRemoved = backgroundRemoved.value
                )

                val stream = ByteArrayOutputStream()
                // PNG keeps the alpha channel, and the quality value has no effect for this
                // lossless format.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val imageBytes = stream.toByteArray()

                val requestBody = imageBytes.toRequestBody("image/png".toMediaTypeOrNull())
                // Sends the bytes as form field image, with file name sticker.png and type
                // image/png.
                val part = MultipartBody.Part.createFormData("image", "sticker.png", requestBody)
                val response = ApiClient.api.uploadSticker(part)

                if (response.ok) {
                    // The list is refetched rather than added to locally, so it shows what the
                    // server holds.
                    loadStickers(stickers)
                } else {
                    uploadError.value = "Erro ao salvar figurinha. Tente novamente."
                    creatingMsg.value = null
                    // Returning here keeps the image in the editor, so the user can retry without
                    // picking it again.
                    return@launch
                }

                resetEditor(
                    editorBitmap = editorBitmap,
                    processedBitmap = processedBitmap,
                    segError = segError,
                    backgroundRemoved = backgroundRemoved,
                    creatingMsg = creatingMsg,
                    uploadError = uploadError
                )
            } catch (e: Exception) {
                // Anything thrown in the block above lands here, and the editor keeps its image
                // for another try.
                uploadError.value = "Falha no envio. Tente novamente."
                creatingMsg.value = null
            }
        }
    }
}
