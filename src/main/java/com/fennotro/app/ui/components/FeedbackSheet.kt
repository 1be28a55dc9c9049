/*
 * Holds the feedback sheet. FeedbackSheet keeps the kind, message, error, sending and sent state
 * and passes it to FeedbackSheetContent, with AnimatedContent switching when sent changes.
 * FeedbackRepo.sendFeedback posts the message with the app version and device, and turns network
 * and server failures into exceptions that carry user-facing Portuguese text. KindChip is the
 * selectable card for the bug or suggestion choice.
 */
package com.fennotro.app.ui.components

import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.BuildConfig
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.FeedbackRequest
import java.io.IOException
import java.net.SocketTimeoutException

/** Sheet where the user sends a suggestion or a bug report to the team. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackSheet(userName: String?, onBack: () -> Unit) {
    // The state is held here, outside the AnimatedContent, so it survives the switch between the
    // form and the sent view.
    val isBug = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The greeting uses the first name only.
    val name = userName?.trim()?.substringBefore(' ')?.ifBlank { null } ?: "você"
    ModalBottomSheet(onDismissRequest = onBack, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // FeedbackSheetContent(...) returns a function of done, so the content follows sent.value.
        AnimatedContent(sent.value, label = "feedback") { done ->
            FeedbackSheetContent(onBack, name, isBug, message, error, sending, scope, sent)(done)
        }
    }
}

/** One of the two feedback kinds, shown as a selectable card. */
@Composable
fun KindChip(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    Surface(
        onClick = onClick, selected = selected, modifier = modifier, shape = RoundedCornerShape(14.dp),
        color = if (selected) accent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) accent else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon has no content description, so the label text names the card.
            Icon(icon, null, tint = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            Text(label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}

/** Sends feedback to the server; throws with a message the sheet shows or maps. */
object FeedbackRepo {
    suspend fun sendFeedback(name: String, isBug: Boolean, message: String) {
        // The timeout catch must stay before the IOException one: SocketTimeoutException is an
        // IOException and would otherwise get the generic message. Both keep the cause, and other
        // exceptions pass through unchanged.
        val res = try {
            ApiClient.api.sendFeedback(FeedbackRequest(
                kind = if (isBug) "bug" else "sugestao",
                message = message,
                app_version = BuildConfig.VERSION_NAME,
                device = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})",
            ))
        } catch (e: SocketTimeoutException) {
            throw IOException("O servidor demorou a responder (tempo esgotado).", e)
        } catch (e: IOException) {
            throw IOException("Não foi possível falar com o servidor. Tente de novo.", e)
        }
        // A reply with ok false throws the server's error text, or a default that names the
        // sender.
        if (!res.ok) throw IllegalStateException(res.error ?: "Não foi possível enviar o feedback de $name.")
    }
}
