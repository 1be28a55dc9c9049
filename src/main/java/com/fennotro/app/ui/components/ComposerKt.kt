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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    onRecording: (() -> Unit)? = null,
    mentionSuggestions: List<GroupMember> = emptyList(),
    onMentionQuery: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    var text by remember { mutableStateOf("") }
    var showAttachMenu by remember { mutableStateOf(false) }
    var recordingState by remember { mutableStateOf(RecordingState.IDLE) }
    var recordingSeconds by remember { mutableIntStateOf(0) }
    var audioFile by remember { mutableStateOf<File?>(null) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }

    val context = LocalContext.current

    // stop() throws if the recorder never captured data or is already stopped, for example after a
    // cancel straight after start. The error is swallowed so release() still runs and the
    // reference is cleared.
    val cleanupRecorder = {
        try { recorder?.stop() } catch (_: Exception) {}
        recorder?.release()
        recorder = null
    }

    // ── Recording helpers ─────────────────────────────────────────────────
    val cancelRecording = {
        cleanupRecorder()
        audioFile?.delete()
        audioFile = null
        recordingState = RecordingState.IDLE
        recordingSeconds = 0
    }

    // The file is captured before the state is cleared. stop() has already finalised the MPEG-4
    // container, so the file handed to onAudioSend is complete.
    val sendRecording = {
        cleanupRecorder()
        val file = audioFile
        recordingState = RecordingState.IDLE
        recordingSeconds = 0
        audioFile = null
        if (file != null) onAudioSend?.invoke(file)
    }

    val startRecordingNow = {
        val file = File(context.cacheDir, "audio_${System.currentTimeMillis()}.m4a")
        audioFile = file
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // Setter order matters for MediaRecorder: source, then output format, then encoder and
            // output file, then prepare and start. Moving a call breaks the sequence and lands in
            // the catch below.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(file.absolutePath)
            rec.prepare(); rec.start()
            // The recorder is stored only once start() has succeeded. A failed setup therefore
            // never leaves a half-built recorder for cleanupRecorder to stop.
            recorder = rec
            recordingState = RecordingState.RECORDING
            onRecording?.invoke()
        } catch (_: Exception) {
            // On any setup failure the native recorder is released and the empty cache file is
            // deleted. State stays IDLE, so the UI never switches to the recording row.
            rec.release(); file.delete(); audioFile = null
        }
    }

    // ── Launchers ─────────────────────────────────────────────────────────
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) startRecordingNow() }

    val documentPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { onDocumentSend?.invoke(it) }
    }

    val audioPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A dedicated music handler takes priority. Only without one is the picked audio copied
        // and sent like a voice recording.
        if (onMusicPick != null) {
            onMusicPick.invoke(uri)
        } else {
            // This coroutine scope is not tied to the composition, so the copy outlives the
            // composer. Copy errors are dropped without any feedback.
            CoroutineScope(Dispatchers.IO).launch {
                // Copy the picked audio into the cache so it can be sent as a file
                try {
                    val file = File(context.cacheDir, "audio_${System.currentTimeMillis()}.m4a")
                    // If openInputStream returns null, nothing is copied and an empty file is
                    // still sent.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                    // The callback is moved back to the main thread because callers may update UI
                    // state.
                    withContext(Dispatchers.Main) { onAudioSend?.invoke(file) }
                } catch (_: Exception) {
                }
            }
        }
    }

    // ── Recording ticker ──────────────────────────────────────────────────
    LaunchedEffect(recordingState) {
        // The effect restarts whenever recordingState changes. Leaving RECORDING, by pausing,
        // cancelling or sending, cancels the loop, so paused time is not counted.
        if (recordingState != RecordingState.RECORDING) return@LaunchedEffect
        // ticks restarts at 0 on each resume, while recordingSeconds keeps accumulating. The
        // typing-style signal fires every 3 seconds of continuous recording, for example at 3, 6
        // and 9 seconds after a resume.
        var ticks = 0
        while (true) {
            delay(1000)
            recordingSeconds++
            ticks++
            if (ticks % 3 == 0) onRecording?.invoke()
        }
    }

    // Disposing the composer mid-recording releases the microphone. The cache file is left in
    // place, because only cancelRecording deletes it.
    DisposableEffect(Unit) { onDispose { cleanupRecorder() } }

    // ── UI ────────────────────────────────────────────────────────────────
    Surface(modifier = modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        Column {
            if (mentionSuggestions.isNotEmpty()) {
                Divider()
                mentionSuggestions.forEach { member ->
                    val username = member.display_name.replace(" ", "")
                    // Tapping a suggestion replaces the whole draft with "@name" rather than the
                    // word being typed. The space-stripped display name is used as the handle.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { text = "@$username"; onMentionQuery?.invoke(username) }.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Avatar(member.avatar_url, member.display_name, 36.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(text = member.display_name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(text = "@$username", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                        }
                    }
                    Divider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp))
                }
            }

            when (recordingState) {
                RecordingState.IDLE -> Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp).navigationBarsPadding(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box {
                        IconButton(onClick = { showAttachMenu = !showAttachMenu }, modifier = Modifier.size(40.dp)) {
                            Text("+")
                        }
                        DropdownMenu(expanded = showAttachMenu, onDismissRequest = { showAttachMenu = false }) {
                            if (onCameraClick != null) DropdownMenuItem(text = { Text("📷 Câmera") }, onClick = { showAttachMenu = false; onCameraClick() })
                            if (onVideoClick != null) DropdownMenuItem(text = { Text("🎬 Vídeo") }, onClick = { showAttachMenu = false; onVideoClick() })
                            DropdownMenuItem(text = { Text("🖼 Imagem") }, onClick = { showAttachMenu = false; onImageClick() })
                            // Audio and document entries appear only when their send callbacks are
                            // supplied. Image and poll entries are always listed.
                            if (onAudioSend != null) DropdownMenuItem(text = { Text("🎵 Áudio") }, onClick = { showAttachMenu = false; audioPickerLauncher.launch("audio/*") })
                            if (onDocumentSend != null) DropdownMenuItem(text = { Text("📄 Documento") }, onClick = { showAttachMenu = false; documentPickerLauncher.launch("*/*") })
                            DropdownMenuItem(text = { Text("📊 Enquete") }, onClick = { showAttachMenu = false; onPollClick?.invoke() })
                        }
                    }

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
                        GifTextField(
                            value = text,
                            onValueChange = {
                                text = it
                                // Report the "@" word being typed so mention suggestions can be looked up
                                val lastWord = it.substringAfterLast(' ')
                                onMentionQuery?.invoke(if (lastWord.startsWith("@")) lastWord.removePrefix("@") else "")
                            },
                            onImage = { uri -> onKeyboardImage?.invoke(uri) },
                            onTyping = onTyping,
                            placeholder = "Digite uma mensagem...",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // The microphone shows only while the field is blank and audio sending is
                    // supported. Recording starts only after the RECORD_AUDIO grant; a denial does
                    // nothing.
                    if (text.isBlank() && onAudioSend != null) {
                        IconButton(onClick = {
                            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }, modifier = Modifier.size(40.dp)) {
                            Text("🎤")
                        }
                    }

                    // The send button is always clickable. Blank text is only shown dimmed, so
                    // onSend can receive an empty or whitespace string, and the text field is not
                    // cleared here.
                    IconButton(onClick = { onSend(text) }, modifier = Modifier.size(40.dp).background(
                        if (text.isNotBlank()) fennotroBlue else fennotroBlue.copy(alpha = 0.4f), CircleShape
                    )) {
                        Text("➤")
                    }
                }

                RecordingState.RECORDING, RecordingState.PAUSED -> Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp).navigationBarsPadding(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { cancelRecording() }, modifier = Modifier.size(44.dp).background(Color(0xFFCC2222), CircleShape)) {
                        Text("✕")
                    }
                    Spacer(Modifier.width(10.dp))
                    Row(modifier = Modifier.weight(1f).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(24.dp)).clickable {
                        // Pausing and resuming the recorder require API 24 or newer. The recorder
                        // is null-checked because it may already have been released.
                        if (recordingState == RecordingState.RECORDING) {
                            recorder?.pause()
                            recordingState = RecordingState.PAUSED
                        } else {
                            recorder?.resume()
                            recordingState = RecordingState.RECORDING
                        }
                    }.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (recordingState == RecordingState.RECORDING) Icons.Default.Pause else Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (recordingState == RecordingState.RECORDING) "Pausar" else "Continuar", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.weight(1f))
                        if (recordingState == RecordingState.RECORDING) {
                            Text("●", color = Color(0xFFCC2222), fontSize = 10.sp); Spacer(Modifier.width(4.dp))
                        }
                        // Elapsed time is shown as minutes and zero-padded seconds, for example 75
                        // seconds displays as 1:15.
                        Text(String.format("%d:%02d", recordingSeconds / 60, recordingSeconds % 60), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (recordingState == RecordingState.RECORDING) 1f else 0.6f))
                    }
                    Spacer(Modifier.width(10.dp))
                    // Sending runs only when an audio callback exists. Otherwise the tap keeps
                    // recording going.
                    IconButton(onClick = { onAudioSend?.let { sendRecording() } }, modifier = Modifier.size(44.dp).background(fennotroBlue, CircleShape)) {
                        Text("✓")
                    }
                }
                else -> {}
            }
        }
    }
}
