/*
 * Shows media about to be sent in a full-screen black dialog, with a caption field and a Cancel
 * and Send row. The preview uses the first source that fits: a ready bitmap, then an image uri
 * loaded by Coil, then an emoji and a name for other types. The caption text stays with the caller
 * through onCaptionChange, and dismissing the dialog counts as cancel.
 */
package com.fennotro.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.fennotro.app.ui.theme.FennotroBlue
import com.fennotro.app.util.LocalStrings

/** Full-screen look at the media about to be sent, with a caption; Enviar hands it on, Cancelar drops it. */
@Composable
fun MediaSendPreview(media: PendingMedia, caption: String, onCaptionChange: (String) -> Unit, onSend: () -> Unit, onCancel: () -> Unit) {
    val strings = LocalStrings.current
    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of taking the
    // platform's default dialog width.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The inset paddings keep the caption and buttons above the navigation bar and the
        // keyboard.
        Column(Modifier.fillMaxSize().background(Color.Black).navigationBarsPadding().imePadding()) {
            // weight(1f) gives the preview all the height the caption and buttons leave free.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when {
                    // A bitmap, when present, is used whatever the type says.
                    media.bitmap != null -> Image(media.bitmap.asImageBitmap(), "Prévia", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    media.type == "image" -> AsyncImage(media.uri, "Prévia", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Types other than video and music, including unknown ones, get the
                        // document icon.
                        Text(when (media.type) { "video" -> "🎬"; "music" -> "🎵"; else -> "📄" }, fontSize = 56.sp)
                        // The name falls back to the uri's last path segment, then to the type
                        // itself; for example, a blank fileName and no uri shows "video".
                        Text(media.fileName.ifBlank { media.uri?.lastPathSegment ?: media.type }, color = Color.White, fontSize = 15.sp)
                    }
                }
            }
            // With maxLines 4, the field grows to four lines and then scrolls, so the buttons stay
            // on screen.
            OutlinedTextField(
                value = caption, onValueChange = onCaptionChange, placeholder = { Text("Adicione uma legenda...") },
                modifier = Modifier.fillMaxWidth().padding(12.dp), maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
            )
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCancel) { Text(strings.cancel, color = Color.White) }
                Spacer(Modifier.width(8.dp))
                // Send only calls onSend; the caller reads the caption it already holds.
                Button(onClick = onSend, colors = ButtonDefaults.buttonColors(containerColor = FennotroBlue)) { Text(strings.send) }
            }
        }
    }
}
