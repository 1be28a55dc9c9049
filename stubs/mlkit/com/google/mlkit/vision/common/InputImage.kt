/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:segmentation-selfie is not served here):
 * only what StickerSheet calls, a bitmap and its rotation.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/**
 * Any rotation is accepted here. ML Kit's fromBitmap rejects values other than 0, 90, 180 and 270.
 */
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
