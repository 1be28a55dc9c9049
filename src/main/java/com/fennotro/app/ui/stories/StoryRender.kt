package com.fennotro.app.ui.stories

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream

/**
 * 1080×1920 is a 9:16 portrait picture.
 */
private const val STORY_WIDTH_PX = 1080
private const val STORY_HEIGHT_PX = 1920

/**
 * PNG is lossless, so Android ignores the quality of 100.
 */
private fun Bitmap.png(): ByteArray = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

/** Draws [text] centred in a block of width [width] whose top is at [top]; returns its height. */
private fun Canvas.drawBlock(text: String, paint: TextPaint, width: Int, left: Float, top: Float): Int {
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
    // save and restore keep the translate from moving later drawing.
    save(); translate(left, top); layout.draw(this); restore()
    return layout.height
}

/** A text story as a 1080×1920 PNG: white text on [colorHex], [fontSizeSp] scaled to the picture. */
internal fun renderTextStory(text: String, colorHex: String, fontSizeSp: Int): ByteArray {
    val bmp = Bitmap.createBitmap(STORY_WIDTH_PX, STORY_HEIGHT_PX, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // A hex that does not parse gives a dark grey background instead of throwing.
    canvas.drawColor(runCatching { Color.parseColor(colorHex) }.getOrDefault(Color.DKGRAY))
    // Font size times three in pixels: 28 sp becomes 84 px.
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = fontSizeSp * 3f; isFakeBoldText = true }
    // 80 px margin on each side: 1080 − 160 = 920 px of text width.
    val width = STORY_WIDTH_PX - 160
    // Measured with the same text, paint and width as drawBlock, so the centring uses the drawn
    // height.
    val height = StaticLayout.Builder.obtain(text, 0, text.length, paint, width).build().height
    // A 400 px block starts at (1920 − 400) / 2 = 760. Text taller than 1760 px is pinned at 80
    // and runs off the bottom.
    canvas.drawBlock(text, paint, width, 80f, ((STORY_HEIGHT_PX - height) / 2f).coerceAtLeast(80f))
    return bmp.png()
}

/**
 * A poll story as a 1080×1920 PNG: the question over one rounded box per option, in the picture's
 * upper half, clear of the viewer's poll panel at the bottom of the screen.
 */
internal fun renderPollStory(question: String, options: List<String>): ByteArray {
    val bmp = Bitmap.createBitmap(STORY_WIDTH_PX, STORY_HEIGHT_PX, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.parseColor("#3949AB"))
    val qPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 64f; isFakeBoldText = true }
    val oPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3949AB"); textSize = 48f }
    val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    var y = 160f
    // The question wraps at 920 px, and the first option comes 50 px below it.
    y += canvas.drawBlock(question, qPaint, STORY_WIDTH_PX - 160, 80f, y) + 50
    options.forEach { opt ->
        canvas.drawRoundRect(RectF(120f, y, STORY_WIDTH_PX - 120f, y + 110f), 55f, 55f, box)
        // 760 px of text width starting at 160 leaves 40 px of padding inside each side of the
        // box.
        canvas.drawBlock(opt, oPaint, STORY_WIDTH_PX - 320, 160f, y + 27f)
        // A 125 px step leaves 15 px between boxes.
        y += 125f
    }
    return bmp.png()
}
