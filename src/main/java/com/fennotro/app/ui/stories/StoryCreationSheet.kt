/*
 * Builds the story-creation bottom sheet, whose tabs each lead to one way of making a story. Tab 0
 * keeps a text draft (text, background colour, font size) and a poll draft (a question and up to
 * four options) in remembered state. It hands that state to the publish actions, together with the
 * shared uploading flag, onPublished and onClose. The other tabs only start a system picker. The
 * launchers registered at the top pass the picked bitmap or Uri, with a MIME type, to
 * onMediaPicked, and do nothing when the user backs out.
 */
package com.fennotro.app.ui.stories

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Background colours offered for a text story, as the hex strings renderTextStory takes. */
internal val STORY_COLORS = listOf("#1E88E5", "#8E24AA", "#E53935", "#43A047", "#FB8C00", "#212121")

/**
 * The "new story" sheet: a text or poll story published from here (tab 0), or a photo from the
 * camera, a video or a gallery picture handed to [onMediaPicked] for the caption step.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StoryCreationSheet(
    onClose: () -> Unit,
    onPublished: () -> Unit,
    onMediaPicked: (Uri?, Bitmap?, String) -> Unit,
) {
    val context = LocalContext.current
    // This scope is handed to both publish actions; a scope from rememberCoroutineScope is
    // cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    // The tab index: 0 is text or poll, 1 is camera, 2 is video, and any other value falls to the
    // gallery branch of the when below.
    val selectedTab = remember { mutableIntStateOf(0) }
    val storyText = remember { mutableStateOf("") }
    val selectedColor = remember { mutableStateOf(STORY_COLORS[0]) }
    // The font size in sp starts at 28, and the slider keeps it between 16 and 48; the preview
    // uses it directly.
    val fontSizeSp = remember { mutableIntStateOf(28) }
    // Both publish buttons share this flag: while it is true, both are disabled and read
    // "Publicando…".
    val uploading = remember { mutableStateOf(false) }
    // Draft state is held with remember, so it lasts while the sheet stays composed, and switching
    // between text and poll keeps both drafts.
    var pollMode by remember { mutableStateOf(false) }
    var question by remember { mutableStateOf("") }
    // The list starts with two empty options, the fewest that can enable publishing; each field
    // edits its entry in place by index.
    val options = remember { mutableStateListOf("", "") }
    // TakePicturePreview returns a bitmap and no file, so the callback sends a null Uri and a
    // fixed JPEG type; a cancelled capture gives null and nothing is sent.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) onMediaPicked(null, bmp, "image/jpeg")
    }
    // The type comes from the content resolver when it knows one; otherwise the gallery result is
    // treated as a JPEG image.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onMediaPicked(uri, null, context.contentResolver.getType(uri) ?: "image/jpeg")
    }
    // This works like the gallery launcher but has its own registration, so a video result falls
    // back to MP4 when the resolver gives no type.
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onMediaPicked(uri, null, context.contentResolver.getType(uri) ?: "video/mp4")
    }

    // skipPartiallyExpanded opens the sheet fully; dismissing it by swipe or scrim calls onClose
    // directly.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        TabRow(selectedTabIndex = selectedTab.intValue) { StoryTabs(selectedTab) }
        // Scrolling is applied before padding, so the padding scrolls with the content; the poll
        // form with four options can be taller than the sheet.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (selectedTab.intValue) {
                0 -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = !pollMode, onClick = { pollMode = false }, label = { Text("Texto") })
                        FilterChip(selected = pollMode, onClick = { pollMode = true }, label = { Text("Enquete") })
                    }
                    if (pollMode) {
                        OutlinedTextField(question, { question = it }, label = { Text("Pergunta") }, modifier = Modifier.fillMaxWidth())
                        options.forEachIndexed { i, o ->
                            OutlinedTextField(o, { options[i] = it }, label = { Text("Opção ${i + 1}") }, modifier = Modifier.fillMaxWidth())
                        }
                        // The add button disappears once there are four options, so a poll never
                        // has more than four fields.
                        if (options.size < 4) TextButton(onClick = { options.add("") }) { Text("Adicionar opção") }
                        // This is recomputed each composition: options are trimmed and blanks
                        // dropped. For example, ["  Sim ", "", "Não"] gives ["Sim", "Não"], size
                        // 2, which is enough to enable the button once the question is not blank.
                        val filled = options.map { it.trim() }.filter { it.isNotEmpty() }
                        // The question is trimmed only at publish time, while the enable check
                        // uses isNotBlank, so a question of only spaces can never be sent.
                        Button(
                            onClick = { StoryPollPublishAction(scope, onPublished, onClose, uploading)(question.trim(), filled) },
                            enabled = !uploading.value && question.isNotBlank() && filled.size >= 2,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (uploading.value) "Publicando…" else "Publicar enquete") }
                    } else {
                        // This is the live preview: the chosen hex colour as background, with the
                        // text in white at the chosen sp size, centred in a 160 dp box.
                        Box(
                            Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp))
                                .background(Color(android.graphics.Color.parseColor(selectedColor.value))).padding(12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(storyText.value, color = Color.White, fontSize = fontSizeSp.intValue.sp, textAlign = TextAlign.Center)
                        }
                        OutlinedTextField(
                            storyText.value, StoryTextChange(storyText),
                            label = { Text("Escreva algo (use @ para mencionar)") }, modifier = Modifier.fillMaxWidth(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // In the colour swatches, the selected one gets a 3 dp white ring and
                            // the others a zero-width border; tapping one passes its hex string to
                            // pick.
                            val pick = SelectedColorChange(selectedColor)
                            STORY_COLORS.forEach { c ->
                                Box(
                                    Modifier.size(32.dp).clip(CircleShape).background(Color(android.graphics.Color.parseColor(c)))
                                        .border(if (c == selectedColor.value) 3.dp else 0.dp, Color.White, CircleShape)
                                        .clickable { pick(c) },
                                )
                            }
                        }
                        val setSize = FontSizeChange(fontSizeSp)
                        // Slider values are floats and toInt truncates, so 31.8 becomes 31; the
                        // range keeps the size between 16 and 48 sp.
                        Slider(fontSizeSp.intValue.toFloat(), { setSize(it.toInt()) }, valueRange = 16f..48f)
                        // The publish action is given the text, colour and size state holders
                        // themselves, not snapshots of their values. The button is enabled only
                        // when nothing is uploading and the text is not blank.
                        Button(
                            onClick = StoryPublishAction(scope, storyText, onPublished, onClose, uploading, selectedColor, fontSizeSp),
                            enabled = !uploading.value && storyText.value.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (uploading.value) "Publicando…" else "Publicar") }
                    }
                }
                // Tabs 1 to 3 show one button each, which starts the matching launcher; results
                // arrive through the launcher callbacks above, not here.
                1 -> Button(onClick = OpenCamera(cameraLauncher), modifier = Modifier.fillMaxWidth()) { Text("Abrir câmera") }
                2 -> Button(onClick = OpenVideo(videoLauncher), modifier = Modifier.fillMaxWidth()) { Text("Escolher vídeo") }
                else -> Button(onClick = OpenGallery(galleryLauncher), modifier = Modifier.fillMaxWidth()) { Text("Escolher da galeria") }
            }
        }
    }
}
