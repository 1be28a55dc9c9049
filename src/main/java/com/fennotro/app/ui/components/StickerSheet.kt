/*
 * Shows a bottom sheet that lists the user's stickers from ApiClient in a four-column grid, and
 * switches to an editor once an image is picked. Picking an image sets editorBitmap. A
 * LaunchedEffect keyed on that value runs applySegmentationMask off the main thread. That function
 * first tries the border flood fill in removeSimpleBackground and falls back to ML Kit selfie
 * segmentation, then stores the cutout and whether a background was removed. StickerEditor draws
 * the preview from values passed down and reports every change through callbacks, so all editor
 * state lives in StickerSheet. buildFinalBitmap renders padding, background colour, outline and
 * text into a new bitmap, using the same offset fractions as the preview.
 */
package com.fennotro.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Sticker
import com.fennotro.app.ui.theme.FennotroBlue
import com.fennotro.app.util.fullUrl
import coil.compose.AsyncImage
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics


import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * Both the grid and the editor read one shared set of states held here. The editor shows whenever
 * editorBitmap is non-null, and the grid shows otherwise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerSheet(onDismiss: () -> Unit, onStickerSelected: (String) -> Unit) {
    val stickers = remember { mutableStateOf<List<Sticker>>(emptyList()) }
    // The list starts empty with loading set to true, so the grid shows the spinner rather than
    // the empty message until the first load ends.
    val loading = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Estados do editor de figurinha
    val editorBitmap = remember { mutableStateOf<Bitmap?>(null) }   // bitmap original escolhido
    val processedBitmap = remember { mutableStateOf<Bitmap?>(null) } // bitmap com fundo removido
    val segError = remember { mutableStateOf<String?>(null) }
    val backgroundRemoved = remember { mutableStateOf(false) }       // true se remoção bem-sucedida
    var isProcessingBg by remember { mutableStateOf(false) }
    val stickerText = remember { mutableStateOf("") }
    // Text position is stored as fractions of the image's longer side, measured from the centre.
    // The default of 0.3 puts the text 54 dp below the centre of the 180 dp preview.
    val textOffsetFracX = remember { mutableFloatStateOf(0f) }
    val textOffsetFracY = remember { mutableFloatStateOf(0.3f) }
    // Null means no outline and no background fill. These match the ✕ circle and the first
    // BG_COLORS entry, which show as selected by default.
    val selectedBorderColor = remember { mutableStateOf<Color?>(null) }
    val selectedBgColor = remember { mutableStateOf<Color?>(null) }
    val creatingMsg = remember { mutableStateOf<String?>(null) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    // The same action serves the sheet's dismiss handler and the editor's back button, so both
    // leave the editor in the same way.
    val resetEditorAction = ResetEditorAction(editorBitmap, processedBitmap, segError, backgroundRemoved, creatingMsg, uploadError)

    // Carrega figurinhas existentes
    LaunchedEffect(Unit) {
        // Passing uploadError lets a failed load show its message above the grid. loading turns
        // false either way, because loadStickers catches its own exceptions.
        loadStickers(stickers, uploadError)
        loading.value = false
    }

    // Processa bitmap: remove fundo e captura backgroundRemoved
    LaunchedEffect(editorBitmap.value) {
        // A null key means the editor was left. The derived states are cleared and no processing
        // runs.
        val bmp = editorBitmap.value ?: run {
            processedBitmap.value = null
            backgroundRemoved.value = false
            return@LaunchedEffect
        }
        // Earlier results are cleared before the work starts, so the cutout from a previous image
        // never appears for the new one.
        isProcessingBg = true
        segError.value = null
        processedBitmap.value = null
        backgroundRemoved.value = false
        try {
            // The flood fill and mask loops run off the main thread, so the editor stays responsive.
            val (result, removed) = withContext(Dispatchers.Default) { applySegmentationMask(bmp) }
            processedBitmap.value = result
            backgroundRemoved.value = removed
        } catch (e: CancellationException) {
            // Rethrown so that a newly picked image, or the sheet leaving composition, cancels
            // this run instead of being handled as a failure that writes the fallback copy.
            throw e
        } catch (e: Exception) {
            // Any other failure still gives the editor an image: an unprocessed copy, with
            // backgroundRemoved set to false so buildFinalBitmap uses the rectangular outline.
            processedBitmap.value = bmp.copy(Bitmap.Config.ARGB_8888, false)
            backgroundRemoved.value = false
        }
        isProcessingBg = false
    }

    // Seletor de imagem: the loader resets text and colours before the new image shows.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // The loader runs in the composition's coroutine scope, so it is cancelled if the
            // sheet leaves composition.
            scope.launch { PickedImageLoader(ctx, uri, editorBitmap, stickerText, selectedBorderColor, selectedBgColor, textOffsetFracX, textOffsetFracY, uploadError)() }
        }
    }

    val sheetState = rememberModalBottomSheetState()
    ModalBottomSheet(sheetState = sheetState, onDismissRequest = {
        // The sheet has hidden itself by now; leaving the editor shows it again over the grid.
        if (editorBitmap.value != null) scope.launch { sheetState.show() }
        if (editorBitmap.value != null) resetEditorAction() else onDismiss()
    }) {
        Column(modifier = Modifier.navigationBarsPadding(), horizontalAlignment = Alignment.Start) {

            if (editorBitmap.value != null) {
                // ── Modo editor de figurinha ──────────────────────────────────
                val previewBitmap = if (isProcessingBg) editorBitmap.value else processedBitmap.value

                StickerEditor(
                    bitmap = previewBitmap,
                    isProcessingBg = isProcessingBg,
                    segError = segError.value,
                    stickerText = stickerText.value,
                    onStickerTextChange = StickerTextInput(stickerText),
                    textOffsetFracX = textOffsetFracX.floatValue,
                    textOffsetFracY = textOffsetFracY.floatValue,
                    onTextOffsetChange = { x, y -> textOffsetFracX.floatValue = x; textOffsetFracY.floatValue = y },
                    selectedBorderColor = selectedBorderColor.value,
                    onBorderColorChange = { selectedBorderColor.value = it },
                    selectedBgColor = selectedBgColor.value,
                    onBgColorChange = { selectedBgColor.value = it },
                    creatingMsg = creatingMsg.value,
                    uploadError = uploadError.value,
                    onCreateClick = StickerCreateAction(scope, processedBitmap, uploadError, creatingMsg, selectedBgColor, selectedBorderColor,
                        stickerText, textOffsetFracX, textOffsetFracY, backgroundRemoved, stickers, editorBitmap, segError),
                    onBack = resetEditorAction
                )
            } else {
                // ── Grade de figurinhas ───────────────────────────────────────
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Figurinhas", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    FilledTonalIconButton(
                        onClick = OpenImagePickerAction(imagePickerLauncher),
                        modifier = Modifier.size(36.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = FennotroBlue.copy(alpha = 0.12f),
                            contentColor = FennotroBlue
                        )
                    ) {
                        Icon(Icons.Default.Add, "Nova figurinha")
                    }
                }
                // The error also shows in grid mode, for example after a failed load. resetEditor
                // clears it whenever the editor is left.
                uploadError.value?.let { Text(it, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                HorizontalDivider()

                // loading is checked first, so an empty list during the first load shows the
                // spinner and not the "no stickers" message.
                when {
                    loading.value -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = FennotroBlue)
                    }
                    stickers.value.isEmpty() -> Column(Modifier.fillMaxWidth().height(200.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Icon(Icons.AutoMirrored.Outlined.StickyNote2, null, modifier = Modifier.size(52.dp), tint = FennotroBlue.copy(alpha = 0.35f))
                        Spacer(Modifier.height(10.dp))
                        Text("Nenhuma figurinha ainda", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 15.sp)
                        Spacer(Modifier.height(4.dp))
                        Text("Toque em + para adicionar", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f), fontSize = 12.sp)
                    }
                    else -> LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.height(300.dp), contentPadding = PaddingValues(8.dp)) {
                        // Item keys let Compose match tiles to stickers by identity rather than by
                        // position when the list changes.
                        items(stickers.value, key = StickerIdKey) { sticker ->
                            // A tap sends the sticker's url and closes the sheet; the ✕ deletes it.
                            Box(
                                modifier = Modifier.aspectRatio(1f).padding(4.dp).clickable(onClick = StickerSelectAndDismiss(onStickerSelected, sticker, onDismiss)),
                                contentAlignment = Alignment.Center
                            ) {
                                // A sticker with a null name falls back to "Figurinha" as the
                                // image's content description.
                                AsyncImage(fullUrl(sticker.url), sticker.name ?: "Figurinha", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                                // The ✕ has its own clickable nested inside the tile's clickable,
                                // so a tap on it is consumed there and does not also select the
                                // sticker.
                                Text("✕", fontSize = 11.sp, color = Color.White, modifier = Modifier.align(Alignment.TopEnd).size(18.dp).clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.45f)).clickable(onClick = StickerDeleteAction(scope, sticker, stickers)).semantics { contentDescription = "Apagar figurinha" },
                                    textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

// ── Carrega lista ─────────────────────────────────────────────────────────────
internal suspend fun loadStickers(stickers: MutableState<List<Sticker>>, error: MutableState<String?>? = null) {
    // A failed load leaves the list as it was; with an error state, the grid says that it failed
    // rather than only that there are no stickers.
    try { val response = ApiClient.api.getStickers(); stickers.value = response.stickers ?: emptyList() }
    catch (e: Exception) { error?.value = "Não foi possível carregar as figurinhas." }
}

// Leaves the editor: both images, the segmentation result and the status messages are cleared.
internal fun resetEditor(
    editorBitmap: MutableState<Bitmap?>,
    processedBitmap: MutableState<Bitmap?>,
    segError: MutableState<String?>,
    backgroundRemoved: MutableState<Boolean>,
    creatingMsg: MutableState<String?>,
    uploadError: MutableState<String?>,
) {
    // Clearing editorBitmap switches the sheet back to the grid and sends the segmentation effect
    // into its null branch. Text, colours and offsets are left as they are.
    editorBitmap.value = null; processedBitmap.value = null; segError.value = null
    backgroundRemoved.value = false; creatingMsg.value = null; uploadError.value = null
}

// ── Monta bitmap final com overlays ──────────────────────────────────────────
// backgroundRemoved indica que o fundo da imagem foi removido
internal fun buildFinalBitmap(
    source: Bitmap,
    bgColor: Color?,
    borderColor: Color?,
    text: String,
    offsetFracX: Float,
    offsetFracY: Float,
    backgroundRemoved: Boolean = false
): Bitmap {
    // The margin is 4% of the shorter side, with at least 8 px. A 1000×800 source gets 32 px; a
    // 100×100 source computes 4 px and is raised to 8 px.
    val padding = (minOf(source.width, source.height) * 0.04f).toInt().coerceAtLeast(8)
    // The output is the source plus the margin on every side, for example 1064×864. With a null
    // bgColor, unpainted areas stay transparent.
    val outer = Bitmap.createBitmap(source.width + padding * 2, source.height + padding * 2, Bitmap.Config.ARGB_8888)
    Canvas(outer).apply {
        // The fill covers the whole canvas, margin included, before any other layer, so everything
        // drawn later sits on top of it.
        bgColor?.let { drawColor(it.toArgb()) }
        // Com fundo removido, o contorno segue a silhueta da figura
        if (borderColor != null && backgroundRemoved) {
            // recolore a figura com borderColor (SRC_IN) e desfoca só para fora da silhueta
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // SRC_IN keeps the source's alpha but replaces its colour. Pixels made transparent
                // by background removal stay transparent, and only the figure's shape takes
                // borderColor.
                colorFilter = PorterDuffColorFilter(borderColor.toArgb(), PorterDuff.Mode.SRC_IN)
                // The OUTER blur paints only outside the shape. Its radius equals the margin
                // width, so the halo spreads into the padding around the figure.
                maskFilter = BlurMaskFilter(padding.toFloat(), BlurMaskFilter.Blur.OUTER)
            }
            drawBitmap(source, padding.toFloat(), padding.toFloat(), paint)
        }
        // Figura nítida por cima
        drawBitmap(source, padding.toFloat(), padding.toFloat(), null)
        // Contorno: retângulo arredondado com brilho ao redor da imagem
        if (borderColor != null && !backgroundRemoved) {
            // A padding of 32 gives a stroke width of 80.
            val strokeW = padding * 2.5f
            val offscreen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = borderColor.toArgb(); style = Paint.Style.STROKE; strokeWidth = strokeW * 1.6f; maskFilter = BlurMaskFilter(strokeW, BlurMaskFilter.Blur.OUTER) }
            // The rectangle's edge sits strokeW/2 outside the image, so a stroke of width strokeW
            // runs from the image edge outward. With padding 32, it spans from 32 to -48, which
            // covers the whole margin.
            val rect = android.graphics.RectF(padding - strokeW / 2, padding - strokeW / 2, width - padding + strokeW / 2, height - padding + strokeW / 2)
            val radius = strokeW
            // The blurred stroke is 1.6 times as wide as the sharp one, 128 px when the padding is
            // 32, and the sharp stroke is drawn over it next.
            drawRoundRect(rect, radius, radius, offscreen)
            // Borda interna nítida para cobrir o blur
            val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = borderColor.toArgb(); style = Paint.Style.STROKE; strokeWidth = strokeW }
            drawRoundRect(rect, radius, radius, inner)
        }
        // Texto centralizado por padrão; offsetFrac desloca live via drag
        if (text.isNotBlank()) {
            // The text size is 12% of the output height, for example 103.68 px for a height of
            // 864. The shadow keeps the white text readable on light images.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE; textSize = height * 0.12f; textAlign = Paint.Align.CENTER; setShadowLayer(4f, 0f, 2f, android.graphics.Color.BLACK); typeface = Typeface.DEFAULT_BOLD }
            // A fraction of 0 places the text at the centre. Adding 0.4 of the text size moves the
            // baseline down so the glyphs look vertically centred. The clamp keeps the baseline at
            // least one text height from the top.
            // The preview fits the image's longer side to its box, so the fractions are of that side.
            val side = maxOf(source.width, source.height)
            // Example with an output of 1064×864, a 1000×800 source and fractions 0 and 0.3: x =
            // 532 and y = 432 + 300 + 41.5 = 773.5, which lies inside the clamp range of 103.68 to
            // 864.
            drawText(text, (width * 0.5f + side * offsetFracX).coerceIn(0f, width.toFloat()), (height * 0.5f + side * offsetFracY + paint.textSize * 0.4f).coerceIn(paint.textSize, height.toFloat()), paint)
        }
    }
    return outer
}

// ── Remoção de fundo simples por flood fill 4-conectado ──────────────────────
// Funciona com qualquer cor de fundo uniforme
private fun removeSimpleBackground(bmp: Bitmap, tolerance: Int = 60): Pair<Bitmap, Boolean> {
    val w = bmp.width; val h = bmp.height
    // Images smaller than 4 px on either side skip the fill. Like every exit without removal, this
    // returns an unchanged immutable copy together with false.
    if (w < 4 || h < 4) return Pair(bmp.copy(Bitmap.Config.ARGB_8888, false), false)

    // Pixels are stored row by row, so pixel (x, y) is at index y*w + x.
    val pixels = IntArray(w * h)
    bmp.getPixels(pixels, 0, w, 0, 0, w, h)

    // Amostra cor de fundo das 4 bordas completas
    val borderPixels = mutableListOf<Int>()
    // Both loops include the corners, so each corner is sampled twice. A 100×100 image gives 400
    // samples.
    for (x in 0 until w) { borderPixels.add(pixels[x]); borderPixels.add(pixels[(h-1)*w+x]) }
    for (y in 0 until h) { borderPixels.add(pixels[y*w]); borderPixels.add(pixels[y*w+w-1]) }
    // Each channel is averaged over the border samples. Alpha is ignored throughout.
    val bgR = borderPixels.map { it shr 16 and 0xFF }.average().toInt()
    val bgG = borderPixels.map { it shr 8  and 0xFF }.average().toInt()
    val bgB = borderPixels.map { it        and 0xFF }.average().toInt()

    // Verifica uniformidade das bordas
    val maxDev = borderPixels.maxOf { p ->
        maxOf(Math.abs((p shr 16 and 0xFF) - bgR),
              Math.abs((p shr 8  and 0xFF) - bgG),
              Math.abs((p        and 0xFF) - bgB))
    }
    // If any border sample differs from the mean by more than 90 in any channel, the border is not
    // one colour and nothing is removed.
    if (maxDev > 90) return Pair(bmp.copy(Bitmap.Config.ARGB_8888, false), false)

    // Flood fill 4-conectado — não cruza corpo, funciona com bg qualquer cor
    val visited = BooleanArray(w * h)
    // The queue holds pixel indices. visited marks every index that has ever been queued, so each
    // pixel is tested at most once.
    val queue = ArrayDeque<Int>()

    // Semeia fronteira completa
    for (x in 0 until w) { queue.add(x); queue.add((h-1)*w+x) }
    // The side columns skip the first and last rows, which the row loop already seeded. That gives
    // 2w + 2(h−2) seeds with no duplicates.
    for (y in 1 until h-1) { queue.add(y*w); queue.add(y*w+w-1) }
    // Seeds are marked before the loop starts, so no neighbour step can queue them a second time.
    queue.forEach { visited[it] = true }

    var removed = 0
    while (queue.isNotEmpty()) {
        val pos = queue.removeFirst()
        // A pixel outside the tolerance stays marked as visited but spreads no further. The fill
        // therefore stops at the figure's edge and never reaches background that the figure
        // encloses.
        if (!isSimilar(pixels, bgR, bgG, bgB, pos, tolerance)) continue
        // Zero means fully transparent. The mean colour is held in bgR, bgG and bgB, so clearing
        // pixels does not change later comparisons.
        pixels[pos] = 0; removed++
        val px = pos % w; val py = pos / w
        sequenceOf(
            if (px > 0)   pos - 1  to true else null,
            if (px < w-1) pos + 1  to true else null,
            if (py > 0)   pos - w  to true else null,
            if (py < h-1) pos + w  to true else null
        ).filterNotNull().forEach { (nb, _) ->
            if (!visited[nb]) { visited[nb] = true; queue.add(nb) }
        }
    }

    val removedPct = removed.toFloat() / (w * h)
    // Removing less than 2% counts as finding no background. For a 100×100 image, that means fewer
    // than 200 cleared pixels.
    if (removedPct < 0.02f) return Pair(bmp.copy(Bitmap.Config.ARGB_8888, false), false)

    // A mutable copy receives the edited pixels, and bmp itself is not written to.
    val result = bmp.copy(Bitmap.Config.ARGB_8888, true)
    result.setPixels(pixels, 0, w, 0, 0, w, h)
    return Pair(result, true)
}

/**
 * Returns true when every RGB channel of the pixel lies within tol of the mean border colour;
 * alpha is not compared. With tol 60 and a mean of (240,240,240), the pixel (185,250,240) passes
 * and (179,240,240) fails.
 */
private fun isSimilar(pixels: IntArray, bgR: Int, bgG: Int, bgB: Int, pos: Int, tol: Int): Boolean {
    val p = pixels[pos]
    val dr = Math.abs((p ushr 16 and 0xFF) - bgR)
    val dg = Math.abs((p ushr  8 and 0xFF) - bgG)
    val db = Math.abs((p         and 0xFF) - bgB)
    return dr <= tol && dg <= tol && db <= tol
}

// ── Remoção de fundo (flood fill → ML Kit) ───────────────────────────────────
private suspend fun applySegmentationMask(bmp: Bitmap): Pair<Bitmap, Boolean> {
    // 1. Tenta flood fill simples primeiro (sempre roda — agnóstico a cor de fundo)
    val (floodRes, floodRemoved) = removeSimpleBackground(bmp, tolerance = 60)
    // A successful flood fill is returned directly. ML Kit runs only when the flood fill reports
    // that it removed nothing.
    if (floodRemoved) return Pair(floodRes, true)

    // 2. ML Kit segmentation
    val mask = try {
        // SINGLE_IMAGE_MODE processes each image on its own, not as a frame of a video stream.
        val opts = SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE).build()
        // use closes the segmenter after this single call, and await suspends until the ML Kit
        // task completes. A rotation of 0 treats the bitmap as upright.
        Segmentation.getClient(opts).use { it.process(InputImage.fromBitmap(bmp, 0)).await() }
    } catch (e: Exception) {
        // If segmentation fails, the function returns an unchanged copy and false, matching its
        // other exits.
        return Pair(bmp.copy(Bitmap.Config.ARGB_8888, false), false)
    }

    return try {
        val buffer = mask.buffer
        val mw = mask.width; val mh = mask.height
        val pixels = IntArray(mw * mh)
        // rewind makes reading start at the first value. Each float is one mask pixel's foreground
        // confidence, in row order.
        buffer.rewind()
        var fgCount = 0.0
        for (i in pixels.indices) {
            val conf = buffer.float
            fgCount += conf
            // A confidence of 0.5 gives an alpha of 127. The coerce keeps values slightly outside
            // 0 to 1 within the valid alpha range.
            val alpha = (conf * 255f).toInt().coerceIn(0, 255)
            // Only the alpha matters, because DST_IN below reads nothing else from the mask.
            pixels[i] = (alpha shl 24) or 0x00FFFFFF
        }

        // This is the mean confidence per pixel. For a 256×256 mask, the confidences must add up
        // to about 3932 to pass.
        val fgPct = fgCount / pixels.size.toDouble()
        // Aceita se mínimo de 6% for preenchido
        if (fgPct < 0.06) return Pair(bmp.copy(Bitmap.Config.ARGB_8888, false), false)

        var mask32 = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888)
        mask32.setPixels(pixels, 0, mw, 0, 0, mw, mh)
        if (mw != bmp.width || mh != bmp.height) {
            // The mask is scaled with filtering so it matches the image pixel for pixel and its
            // edges blend smoothly.
            mask32 = Bitmap.createScaledBitmap(mask32, bmp.width, bmp.height, true)
        }

        val result = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        // DST_IN keeps the image's pixels and multiplies their alpha by the mask's alpha, so
        // low-confidence areas become transparent.
        val paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
        canvas.drawBitmap(mask32, 0f, 0f, paint)
        Pair(result, true)
    } catch (e: Exception) {
        Pair(bmp.copy(Bitmap.Config.ARGB_8888, false), false)
    }
}

/**
 * Stateless apart from scrolling and the drag gesture. Every value comes in as a parameter and
 * every change goes out through a callback. The preview, the colour rows and the create button all
 * read the same parameters.
 */
@Composable
private fun StickerEditor(
    bitmap: Bitmap?,
    isProcessingBg: Boolean,
    segError: String?,
    stickerText: String,
    onStickerTextChange: (String) -> Unit,
    textOffsetFracX: Float,
    textOffsetFracY: Float,
    onTextOffsetChange: (Float, Float) -> Unit,
    selectedBorderColor: Color?,
    onBorderColorChange: (Color?) -> Unit,
    selectedBgColor: Color?,
    onBgColorChange: (Color?) -> Unit,
    creatingMsg: String?,
    uploadError: String?,
    onCreateClick: () -> Unit,
    onBack: () -> Unit
) {
    // The preview box size in pixels converts offset fractions into pixels. At a density of 2.75,
    // that is 495 px, and a fraction of 0.3 becomes 149 px below the centre.
    val previewSizePx = with(LocalDensity.current) { 180.dp.toPx() }
    // Latest offsets, read inside the long-lived drag gesture
    val currentX = rememberUpdatedState(textOffsetFracX)
    val currentY = rememberUpdatedState(textOffsetFracY)

    // The column scrolls so that all controls stay reachable when the sheet is shorter than the
    // editor.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text("Editor de Figurinha", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        }
        HorizontalDivider()

        Box(
            modifier = Modifier.fillMaxWidth().height(220.dp).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center
        ) {
            // While processing runs, only the spinner shows, so the text cannot be dragged until
            // the cutout is ready.
            if (isProcessingBg) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), color = FennotroBlue)
                    Spacer(Modifier.height(8.dp))
                    Text("Removendo fundo...", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp)
                }
            } else if (bitmap != null) {
                // This is the same 180 dp that previewSizePx measures, so the offsets map
                // fractions onto this box.
                Box(modifier = Modifier.size(180.dp), contentAlignment = Alignment.Center) {
                    Image(bitmap = bitmap.asImageBitmap(), contentDescription = "Preview da figurinha", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    if (stickerText.isNotBlank()) {
                        Text(
                            stickerText,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .offset {
                                    IntOffset(
                                        (textOffsetFracX * previewSizePx).roundToInt(),
                                        (textOffsetFracY * previewSizePx).roundToInt()
                                    )
                                }
                                .pointerInput(Unit) {
                                    // Positions are fractions of the 180 dp box measured from its
                                    // centre; buildFinalBitmap applies the same fractions to the
                                    // image's longer side, which the box fits.
                                    awaitEachGesture { awaitStickerTextDrag(currentX, currentY, onTextOffsetChange, previewSizePx) }
                                },
                            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                            style = TextStyle(shadow = Shadow(color = Color.Black, offset = Offset(1f, 1f), blurRadius = 4f))
                        )
                    }
                }
            }
            // Hint arrastar texto
            if (stickerText.isNotBlank() && bitmap != null && !isProcessingBg) {
                Text(
                    "↕ arraste o texto",
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp)
                        .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        OutlinedTextField(value = stickerText, onValueChange = onStickerTextChange, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), label = { Text("Texto") }, singleLine = true)
        Spacer(Modifier.height(12.dp))
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text("Cor do contorno", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The "none" circle comes first and is selected while selectedBorderColor is null.
                StickerColorCircle(color = null, isSelected = selectedBorderColor == null, onClick = { onBorderColorChange(null) })
                BORDER_COLORS.forEach { color -> StickerColorCircle(color = color, isSelected = selectedBorderColor == color, onClick = { onBorderColorChange(color) }) }
            }
        }
        Spacer(Modifier.height(12.dp))
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text("Cor de fundo", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // BG_COLORS already starts with null, so this row needs no separate "none" circle.
                BG_COLORS.forEach { color -> StickerColorCircle(color = color, isSelected = selectedBgColor == color, onClick = { onBgColorChange(color) }) }
            }
        }

        Spacer(Modifier.height(14.dp))
        uploadError?.let { Text(it, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp); Spacer(Modifier.height(6.dp)) }
        Button(
            onClick = onCreateClick,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(50.dp),
            enabled = !isProcessingBg && bitmap != null && creatingMsg == null,
            colors = ButtonDefaults.buttonColors(containerColor = FennotroBlue)
        ) {
            if (creatingMsg != null) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(creatingMsg, color = Color.White, fontWeight = FontWeight.Medium)
            } else {
                Text("Criar figurinha", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * A null colour fills the circle with the theme's surfaceVariant and adds a ✕ to mean "no colour".
 * The selected circle gets a thicker FennotroBlue ring.
 */
@Composable
private fun StickerColorCircle(color: Color?, isSelected: Boolean, onClick: () -> Unit) {
    val borderColor = if (isSelected) FennotroBlue else Color.Gray.copy(alpha = 0.3f)
    val fillColor = color ?: MaterialTheme.colorScheme.surfaceVariant
    // clip comes before clickable so the press ripple stays inside the circle.
    Box(modifier = Modifier.size(32.dp).clip(CircleShape).border(width = if (isSelected) 3.dp else 1.dp, color = borderColor, shape = CircleShape).background(fillColor, CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        if (color == null) Text("✕", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 12.sp)
    }
}

/**
 * These are the outline choices. There is no null entry here, because the editor adds its own
 * "none" circle in front of them.
 */
private val BORDER_COLORS = listOf(Color.White, Color.Black, Color(0xFFFFD700), Color(0xFFFF4444), Color(0xFF44BBFF), Color(0xFF44DD44), Color(0xFFFF8800))
/**
 * These are the background choices. Null comes first to mean no fill, and the remaining entries
 * match BORDER_COLORS in the same order.
 */
private val BG_COLORS: List<Color?> = listOf(null, Color.White, Color.Black, Color(0xFFFFD700), Color(0xFFFF4444), Color(0xFF44BBFF), Color(0xFF44DD44), Color(0xFFFF8800))
