/*
 * Reads the image behind a content URI into a bitmap and loads it into the editor's shared Compose
 * state. On success it also clears the previous sticker's text, colors and error, and puts the
 * text back at its starting offset. It is a suspend invoke, so callers run it from a coroutine. If
 * opening or decoding throws, the editor keeps its earlier state and only the error message is
 * set.
 */
package com.fennotro.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class PickedImageLoader(
    private val context: Context,
    private val uri: Uri,
    private val editorBitmap: MutableState<Bitmap?>,
    private val stickerText: MutableState<String>,
    private val selectedBorderColor: MutableState<Color?>,
    private val selectedBgColor: MutableState<Color?>,
    private val textOffsetFracX: MutableFloatState,
    private val textOffsetFracY: MutableFloatState,
    private val error: MutableState<String?>
) {
    suspend operator fun invoke() {
        try {
            // A null stream returns quietly, leaving every state holder and the error unchanged.
            val stream = context.contentResolver.openInputStream(uri) ?: return
            val bitmap = BitmapFactory.decodeStream(stream)
            stream.close()
            editorBitmap.value = bitmap
            error.value = null
            stickerText.value = ""
            selectedBorderColor.value = null
            selectedBgColor.value = null
            textOffsetFracX.floatValue = 0f
            // These fractions are later passed to buildFinalBitmap as the text offset, with zero
            // across and 0.3 down.
            textOffsetFracY.floatValue = 0.3f
        } catch (e: Exception) {
            error.value = "Não foi possível abrir a imagem."
        }
    }
}
