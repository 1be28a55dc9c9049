/*
 * Renders a chat message input bar with an attachment menu, a sticker sheet, @mention suggestions
 * and a voice recorder that switches between idle, recording and paused modes. All mutable state
 * lives in remembered state holders inside Composer, and the helper actions and listeners receive
 * those holders instead of keeping their own copies. A recording starts only after the microphone
 * permission launcher reports a grant, then runs a once-per-second ticker until it is cancelled or
 * sent. releaseRecorder and cancelRecording are the shared teardown path: the recorder is stopped
 * and released before its file is deleted and the state reset.
 */
package com.fennotro.app.ui.components

import android.Manifest
import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.data.api.GroupMember
import com.fennotro.app.ui.theme.fennotroBlue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Optional callbacks switch features on or off: without onStickerSend there is no sticker button
 * or sheet, and without onAudioSend there is no mic button. When onMusicPick is absent, picked
 * audio goes through onAudioSend instead.
 */
@Composable
fun Composer(
    onSend: (String) -> Unit,
    onImageClick: () -> Unit,
    onCameraClick: (() -> Unit)? = null,
    onVideoClick: (() -> Unit)? = null,
    onStickerSend: ((String) -> Unit)? = null,
    onAudioSend: ((File) -> Unit)? = null,
    onKeyboardImage: ((Uri) -> Unit)? = null,
    onDocumentSend: ((Uri) -> Unit)? = null,
    onMusicPick: ((Uri) -> Unit)? = null,
    onPollClick: (() -> Unit)? = null,
    onTyping: (() -> Unit)? = null,
    onStopTyping: (() -> Unit)? = null,
    onRecording: (() -> Unit)? = null,
    mentionSuggestions: List<GroupMember> = emptyList(),
    onMentionQuery: ((String?) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Holds the field text. A blank value brings back the mic button, and a change to empty fires
    // onStopTyping.
    val text = remember { mutableStateOf("") }
    val showAttachMenu = remember { mutableStateOf(false) }
    val showStickers = remember { mutableStateOf(false) }
    // Selects which bottom row is drawn and keys the ticker effect, so every change here restarts
    // or stops the seconds count.
    val recordingState = remember { mutableStateOf(RecordingState.IDLE) }
    // Advanced only by the ticker and set back to 0 by cancelRecording, so it keeps counting up
    // across pause and resume.
    val recordingSeconds = remember { mutableIntStateOf(0) }
    // Paired with recorder: set as soon as a file is chosen, and cleared on setup failure or
    // cancel.
    val audioFile = remember { mutableStateOf<File?>(null) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val startRecordingNow = {
        val file = File(context.cacheDir, "audio_${System.currentTimeMillis()}.m4a")
        audioFile.value = file
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // and prepare before start. A different order throws IllegalStateException, which the
            // catch below absorbs.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(file.absolutePath)
            rec.prepare(); rec.start()
            // The recorder is stored only once start() has succeeded. A failed setup therefore
            // never leaves a half-built recorder for releaseRecorder to stop.
            recorder.value = rec
            // Moving to RECORDING swaps the UI to the recording row and starts the ticker.
            recordingState.value = RecordingState.RECORDING
            // Notified once here and then every third tick, so a peer indicator is refreshed about
            // every 3 seconds.
            onRecording?.invoke()
        } catch (_: Exception) {
            // The state stays IDLE and the empty cache file is removed, so a failed start leaves
            // nothing to clean up.
            rec.release(); file.delete(); audioFile.value = null
        }
    }

    // ── Launchers ─────────────────────────────────────────────────────────
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) startRecordingNow() }

    // A null Uri means the picker was closed without a choice and is ignored.
    val documentPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { onDocumentSend?.invoke(it) }
    }

    // Opened from the attach menu. A cancelled pick returns null and ends the callback with no
    // effect.
    val audioPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A dedicated music handler takes priority. Only without one is the picked audio copied
        // and sent like a voice recording; the copy runs off the main thread and the callback
        // comes back on it.
        if (onMusicPick != null) {
            // Because onMusicPick is a non-null-checked parameter, the smart cast allows a direct
            // invoke.
            onMusicPick.invoke(uri)
        } else {
            // If onAudioSend is null, the copied file is produced but never handed on.
            scope.launch(Dispatchers.IO) { copyPickedAudio(context, uri) { audioCopy -> scope.launch { onAudioSend?.invoke(audioCopy) } } }
        }
    }

    // The peer's "digitando…" ends when the field is emptied, by hand or by a send.
    val stopTyping = rememberUpdatedState(onStopTyping)
    // drop(1) skips the first emission, when the field starts empty, so no stop event fires on
    // first composition. snapshotFlow emits only when the boolean changes, so each further
    // character typed does not fire again. rememberUpdatedState lets this Unit-keyed effect call
    // the newest callback.
    LaunchedEffect(Unit) { snapshotFlow { text.value.isEmpty() }.drop(1).collect { empty -> if (empty) stopTyping.value?.invoke() } }

    // ── Recording ticker ──────────────────────────────────────────────────
    LaunchedEffect(recordingState.value) {
        // Leaving RECORDING, for example on pause, cancels the running loop. Resuming starts a
        // fresh loop whose ticks begin at 0 while recordingSeconds carries on.
        if (recordingState.value != RecordingState.RECORDING) return@LaunchedEffect
        var ticks = 0
        while (true) {
            // Example: after three one-second delays, recordingSeconds has gone up by 3 and
            // onRecording fires once.
            delay(1000)
            recordingSeconds.intValue++
            ticks++
            if (ticks % 3 == 0) onRecording?.invoke()
        }
    }

    // Keyed on Unit, it is set up once when Composer enters composition and disposed when it
    // leaves.
    DisposableEffect(Unit) { RecorderDisposableEffect(recorder) }

    // The sheet is shown only while the flag is set and a sticker callback exists. Dismissing it
    // clears the flag.
    if (showStickers.value && onStickerSend != null) {
        StickerSheet(onDismiss = { showStickers.value = false }, onStickerSelected = onStickerSend)
    }

    // ── UI ────────────────────────────────────────────────────────────────
    Surface(modifier = modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        Column {
            // Suggestions appear above the input row only while the list is non-empty, one
            // tappable row per member with dividers.
            if (mentionSuggestions.isNotEmpty()) {
                Divider()
                mentionSuggestions.forEach { member ->
                    // The space-stripped display name is the handle; a tap replaces the "@word"
                    // being typed with it.
                    val username = member.display_name.replace(" ", "")
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = MentionAutocompleteAction(username, onMentionQuery, text)).padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the member avatar at 36dp next to the name and handle.
                        Avatar(member.avatar_url, member.display_name, 36.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(text = member.display_name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // The derived handle is shown at half opacity beneath the full display
                            // name.
                            Text(text = "@$username", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                        }
                    }
                    Divider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp))
                }
            }

            // IDLE shows the text input row. RECORDING and PAUSED share the recorder controls row.
            when (recordingState.value) {
                RecordingState.IDLE -> Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp).navigationBarsPadding(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box {
                        // The button and the DropdownMenu share a Box so the menu is anchored to
                        // the button.
                        IconButton(onClick = OpenAttachMenuAction(showAttachMenu), modifier = Modifier.size(40.dp)) {
                            Text("+")
                        }
                        DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = CloseAttachMenuAction(showAttachMenu)) {
                            // AttachMenuContent receives the callbacks, the menu flag and both
                            // launchers, and the value it returns is invoked right away inside the
                            // menu.
                            AttachMenuContent(onCameraClick, onImageClick, onVideoClick, onAudioSend, onDocumentSend, onPollClick, showAttachMenu, audioPickerLauncher, documentPickerLauncher)()
                        }
                    }
                    if (onStickerSend != null) {
                        IconButton(onClick = { showStickers.value = true }, modifier = Modifier.size(40.dp)) {
                            Icon(Icons.AutoMirrored.Outlined.StickyNote2, contentDescription = "Figurinhas")
                        }
                    }

                    // weight(1f) gives the field all width left over by the buttons. clip comes
                    // before border and background so both follow the rounded shape.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 4.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(24.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The text state is passed in together with listeners built around it, so
                        // edits and mention lookups go through MentionTextChangeListener.
                        GifTextField(
                            value = text.value,
                            onValueChange = MentionTextChangeListener(onMentionQuery, text),
                            onImage = KeyboardImageListener(onKeyboardImage),
                            onTyping = onTyping,
                            placeholder = "Digite uma mensagem...",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // isBlank counts whitespace as empty: text "  " still shows the mic, and any
                    // visible character hides it.
                    if (text.value.isBlank() && onAudioSend != null) {
                        IconButton(onClick = RecordPermissionAction(permissionLauncher), modifier = Modifier.size(40.dp)) {
                            Text("🎤")
                        }
                    }

                    // The button is always drawn. Only its background alpha changes with the text,
                    // full when non-blank and 0.4 when blank.
                    IconButton(onClick = SendAction(onSend, text), modifier = Modifier.size(40.dp).background(
                        if (text.value.isNotBlank()) fennotroBlue else fennotroBlue.copy(alpha = 0.4f), CircleShape
                    )) {
                        Text("➤")
                    }
                }

                // One row serves both modes. The recording flag below selects icon, label, dot and
                // timer opacity.
                RecordingState.RECORDING, RecordingState.PAUSED -> Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp).navigationBarsPadding(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Gets every holder the recording touches, so a cancel can reset file,
                    // recorder, state and counter together.
                    IconButton(onClick = CancelRecordingAction(recorder, audioFile, recordingState, recordingSeconds), modifier = Modifier.size(44.dp).background(Color(0xFFCC2222), CircleShape)) {
                        Text("✕")
                    }
                    Spacer(Modifier.width(10.dp))
                    val recording = recordingState.value == RecordingState.RECORDING
                    Row(modifier = Modifier.weight(1f).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(24.dp))
                        .clickable(onClick = TogglePauseAction(recordingState, recorder))
                        .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Pause icon while recording, play icon while paused, matching what a tap
                        // on the row does next.
                        Icon(if (recording) Icons.Default.Pause else Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (recording) "Pausar" else "Continuar", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.weight(1f))
                        if (recording) {
                            Text("●", color = Color(0xFFCC2222), fontSize = 10.sp); Spacer(Modifier.width(4.dp))
                        }
                        // Minutes and zero-padded seconds. For example, 75 seconds gives 1:15 and
                        // 5 seconds gives 0:05.
                        Text(String.format("%d:%02d", recordingSeconds.intValue / 60, recordingSeconds.intValue % 60), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (recording) 1f else 0.6f))
                    }
                    Spacer(Modifier.width(10.dp))
                    // Gets onAudioSend along with the recorder and state holders needed to finish
                    // the recording before sending.
                    IconButton(onClick = SendAudioAction(onAudioSend, audioFile, recorder, recordingState, recordingSeconds), modifier = Modifier.size(44.dp).background(fennotroBlue, CircleShape)) {
                        Text("✓")
                    }
                }
            }
        }
    }
}

// stop() throws if the recorder never captured data or is already stopped, for example after a
// cancel straight after start. The error is swallowed so release() still runs and the reference
// is cleared. stop() finalises the MPEG-4 container, so a file handed on after this is complete.
internal fun releaseRecorder(recorder: MutableState<MediaRecorder?>) {
    try { recorder.value?.stop() } catch (_: Exception) {}
    // After release the recorder cannot be used again, so the reference is cleared on the next
    // line.
    recorder.value?.release()
    recorder.value = null
}

// Drops the recording: the recorder is released, the file deleted and the composer back to idle.
internal fun cancelRecording(
    recorder: MutableState<MediaRecorder?>,
    audioFile: MutableState<File?>,
    recordingState: MutableState<RecordingState>,
    recordingSeconds: MutableIntState,
) {
    // The recorder is released first so nothing is still writing the file when it is deleted.
    releaseRecorder(recorder)
    audioFile.value?.delete()
    audioFile.value = null
    // Returning to IDLE restores the input row and makes the ticker effect exit at once.
    recordingState.value = RecordingState.IDLE
    // Reset so the next recording starts at 0:00.
    recordingSeconds.intValue = 0
}
