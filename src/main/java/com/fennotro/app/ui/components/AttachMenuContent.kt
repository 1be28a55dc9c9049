/*
 * Emits the attachment dropdown entries in a fixed order: camera, image, video, audio, document
 * and poll. Every entry first sets the shared showAttachMenu state to false, which closes the
 * menu. It then either runs its callback or starts a system content picker. Only the image entry
 * is always present, and each other entry appears only when its callback is non-null.
 */
package com.fennotro.app.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * The nullable callbacks act as switches for the optional entries. Both launchers must already be
 * registered by the caller, because this class only calls launch on them.
 */
internal class AttachMenuContent(
    private val onCameraClick: (() -> Unit)?,
    private val onImageClick: () -> Unit,
    private val onVideoClick: (() -> Unit)?,
    private val onAudioSend: ((File) -> Unit)?,
    private val onDocumentSend: ((Uri) -> Unit)?,
    private val onPollClick: (() -> Unit)?,
    private val showAttachMenu: MutableState<Boolean>,
    private val audioPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val documentPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function inside
     * the caller's menu content.
     */
    @Composable
    operator fun invoke() {
            if (onCameraClick != null) {
                DropdownMenuItem(
                    text = { Text("Câmera") },
                    onClick = {
                        showAttachMenu.value = false
                        onCameraClick()
                    },
                    leadingIcon = { Icon(Icons.Default.CameraAlt, contentDescription = null) }
                )
            }
            // There is no null check here because onImageClick is non-nullable, so this entry
            // always shows.
            DropdownMenuItem(
                text = { Text("Imagem") },
                onClick = {
                    showAttachMenu.value = false
                    onImageClick()
                },
                leadingIcon = { Icon(Icons.Default.Image, contentDescription = null) }
            )
            if (onVideoClick != null) {
                DropdownMenuItem(
                    text = { Text("Vídeo") },
                    onClick = {
                        showAttachMenu.value = false
                        onVideoClick()
                    },
                    leadingIcon = { Icon(Icons.Default.Videocam, contentDescription = null) }
                )
            }
            if (onAudioSend != null) {
                DropdownMenuItem(
                    text = { Text("Áudio") },
                    onClick = {
                        showAttachMenu.value = false
                        audioPickerLauncher.launch("audio/*")
                    },
                    leadingIcon = { Icon(Icons.Default.AudioFile, contentDescription = null) }
                )
            }
            if (onDocumentSend != null) {
                DropdownMenuItem(
                    text = { Text("Documento") },
                    onClick = {
                        showAttachMenu.value = false
                        documentPickerLauncher.launch("*/*")
                    },
                    leadingIcon = { Icon(Icons.Default.Description, contentDescription = null) }
                )
            }
            if (onPollClick != null) {
                DropdownMenuItem(
                    text = { Text("Enquete") },
                    onClick = {
                        showAttachMenu.value = false
                        onPollClick()
                    },
                    leadingIcon = { Icon(Icons.Default.Poll, contentDescription = null) }
                )
            }
    }
}
