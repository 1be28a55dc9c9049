/*
 * Stand-in for ML Kit's selfie segmentation (com.google.mlkit:segmentation-selfie is not served
 * here, and its model needs a device). Only what StickerSheet calls: getClient(options).process(image)
 * gives a SegmentationMask, one foreground confidence (0..1) per pixel as floats in native order.
 * Without the model, the confidence is how far each pixel's colour lies from the image's mean
 * border colour: the subject of a photo stands out from its surroundings. close() has nothing to free.
 */
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

class SegmentationMask internal constructor(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter internal constructor(private val options: SelfieSegmenterOptions) : java.io.Closeable {
    override fun close() {}

    /**
     * Runs at once on the calling thread and ignores the detector mode and the image rotation. ML
     * Kit's process runs asynchronously and applies both.
     */
    fun process(image: InputImage): Task<SegmentationMask> = try {
        Tasks.forResult(segment(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun segment(image: InputImage): SegmentationMask {
        val bmp = image.bitmap
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val border = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) } + (0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) }
        val r = border.map { it shr 16 and 0xFF }.average(); val g = border.map { it shr 8 and 0xFF }.average(); val b = border.map { it and 0xFF }.average()
        val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        for (p in px) {
            val d = (abs((p shr 16 and 0xFF) - r) + abs((p shr 8 and 0xFF) - g) + abs((p and 0xFF) - b)) / 3.0
            buf.putFloat((d / 96.0).coerceIn(0.0, 1.0).toFloat())
        }
        buf.rewind()
        return SegmentationMask(buf, w, h)
    }
}

object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter(options)
}
