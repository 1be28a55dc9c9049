/*
 * Wraps resetEditor as a no-argument callback for places that expect a plain function, passing on
 * its six state holders. StickerCreateAction makes the same call after a successful upload.
 */
package com.fennotro.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ResetEditorAction(
    private val editorBitmap: MutableState<Bitmap?>,
    private val processedBitmap: MutableState<Bitmap?>,
    private val segError: MutableState<String?>,
    private val backgroundRemoved: MutableState<Boolean>,
    private val creatingMsg: MutableState<String?>,
    private val uploadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The holders are shared objects, so resetEditor's writes reach every composable that
        // reads them.
        resetEditor(
            editorBitmap = editorBitmap,
            processedBitmap = processedBitmap,
            segError = segError,
            backgroundRemoved = backgroundRemoved,
            creatingMsg = creatingMsg,
            uploadError = uploadError
        )
    }
}
