/*
 * Builds the group-creation form and keeps all of its input in remembered MutableState holders.
 * The holders themselves, not their values, are handed to the action objects and menu content, so
 * writes made there recompose this screen. A photo comes either from the gallery as a content Uri
 * or from a camera preview Bitmap saved as a JPEG in the cache directory. The creating flag
 * disables the submit button, and a non-null error string is shown above it. The top-level helpers
 * read and write the same holders from plain, non-composable code.
 */
package com.fennotro.app.ui.groups

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennotro.app.data.model.Group
import com.fennotro.app.ui.theme.FennotroBlue
import java.io.File

/** New group: name, description, who may post and an optional photo from the camera or gallery. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupCreateScreen(onBack: () -> Unit, onGroupCreated: (Group) -> Unit) {
    // Used below for the cache directory and also passed to CreateGroupAction.
    val context = LocalContext.current
    // This scope is tied to the composition, so coroutines launched through it by
    // CreateGroupAction are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Plain remember keeps these values across recompositions but not across configuration
    // changes, so rotating the device resets the form.
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val adminsOnly = remember { mutableStateOf(false) }
    // Null means no photo has been chosen, and the camera icon placeholder is drawn instead of an
    // image.
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val creating = remember { mutableStateOf(false) }
    // Null hides the error text; any non-null string is rendered in the error colour under the
    // switch.
    val error = remember { mutableStateOf<String?>(null) }
    val showPhotoMenu = remember { mutableStateOf(false) }

    // If the picker is cancelled it returns null, and the previously chosen photo is kept rather
    // than cleared.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) photoUri.value = uri
    }
    // The camera hands back a Bitmap; CreateGroupAction reads a Uri, so it is kept as a cache file.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp: Bitmap? ->
        if (bmp != null) {
            // The timestamp gives each capture its own file name, so a second photo produces a
            // different Uri instead of overwriting the first file.
            val f = File(context.cacheDir, "group_photo_${System.currentTimeMillis()}.jpg")
            // JPEG quality is 90 out of 100; use closes the stream even if compress throws.
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            photoUri.value = Uri.fromFile(f)
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Novo grupo", fontWeight = FontWeight.Bold) },
            navigationIcon = { GroupCreateBackIconContent(onBack) },
        )
    }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The outer Box anchors the DropdownMenu to the avatar circle so the menu opens next
            // to it.
            Box {
                // clickable comes after clip, so both the touch area and the ripple stay inside
                // the 96 dp circle.
                Box(
                    Modifier.size(96.dp).clip(CircleShape).background(FennotroBlue.copy(alpha = 0.15f))
                        .clickable(onClick = OpenPhotoMenuAction(showPhotoMenu)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Reading photoUri here makes the avatar recompose as soon as either launcher
                    // stores a new Uri.
                    if (photoUri.value != null) {
                        AsyncImage(photoUri.value, "Foto do grupo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Icon(Icons.Default.CameraAlt, "Adicionar foto", tint = FennotroBlue, modifier = Modifier.size(32.dp))
                    }
                }
                // The menu is open only while showPhotoMenu is true; the dismiss action receives
                // the holder so that it can reset it.
                DropdownMenu(expanded = showPhotoMenu.value, onDismissRequest = DismissPhotoMenuAction(showPhotoMenu)) {
                    // Both launchers and the menu flag are passed in, so the chosen menu entry can
                    // start the right picker and close the menu.
                    PhotoMenuContent(cameraLauncher, showPhotoMenu, galleryLauncher)
                }
            }
            Spacer(Modifier.height(20.dp))
            OutlinedTextField(
                value = name.value, onValueChange = { name.value = it },
                label = { Text("Nome do grupo") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            // It is not singleLine and uses minLines = 2, so the description field starts two
            // lines tall and can grow.
            OutlinedTextField(
                value = description.value, onValueChange = { description.value = it },
                label = { Text("Descrição (opcional)") }, minLines = 2, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the two labels take all the width left over, which keeps the
                // Switch at the row's end.
                Column(Modifier.weight(1f)) {
                    Text("Só administradores enviam mensagens", fontWeight = FontWeight.SemiBold)
                    Text("Os outros membros apenas leem", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
                Switch(checked = adminsOnly.value, onCheckedChange = { adminsOnly.value = it })
            }
            // The spacer sits inside let, so no gap is added when there is no error.
            error.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            Spacer(Modifier.height(20.dp))
            // While creating is true the button is disabled, so it cannot be tapped again until
            // the flag is cleared. The action object is rebuilt on every recomposition from the
            // same holders.
            Button(
                onClick = CreateGroupAction(scope, name, error, context, onGroupCreated, creating, description, adminsOnly, photoUri),
                enabled = !creating.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = FennotroBlue),
            ) { GroupCreateButtonContent(creating) }
        }
    }
}

/**
 * These helpers take the holder rather than a value, so a caller reads or writes the same state
 * the screen observes. For example, setCreating(creating, true) disables the button on the next
 * recomposition.
 */
internal fun getName(name: MutableState<String>): String = name.value
internal fun getDescription(description: MutableState<String>): String = description.value
internal fun getAdminsOnly(adminsOnly: MutableState<Boolean>): Boolean = adminsOnly.value
internal fun getPhotoUri(photoUri: MutableState<Uri?>): Uri? = photoUri.value
internal fun setError(error: MutableState<String?>, value: String?) { error.value = value }
internal fun setCreating(creating: MutableState<Boolean>, value: Boolean) { creating.value = value }
internal fun getCreating(creating: MutableState<Boolean>): Boolean = creating.value
internal fun setShowPhotoMenu(showPhotoMenu: MutableState<Boolean>, value: Boolean) { showPhotoMenu.value = value }
