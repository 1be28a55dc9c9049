/*
 * Renders the inside of a feedback sheet as a callable composable object. With done true it shows
 * a thank-you panel that closes itself; otherwise it shows a form where the user picks suggestion
 * or problem, types a message and sends it. All form values live in MutableState holders passed in
 * by the caller, so invoke only reads and writes them through delegated locals, and the caller
 * keeps them. Sending runs FeedbackRepo.sendFeedback in the given scope and, on success, writes
 * sentState. Which view appears is decided only by the done argument.
 */
package com.fennotro.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps callbacks, the display name, the coroutine scope and five state holders, and has no state
 * of its own. A new instance built over the same holders shows the same form contents.
 */
internal class FeedbackSheetContent(
    private val onDismiss: () -> Unit,
    private val name: String,
    private val isBugState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val sendingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val sentState: MutableState<Boolean>,
) {
    /**
     * done selects between the thank-you view and the form.
     */
    @Composable
    operator fun invoke(
        done: Boolean,
    ) {
        // Reading these delegates during composition subscribes this content to each holder. Any
        // assignment, including those made later inside the coroutine, triggers recomposition.
        var message by messageState
        var error by errorState
        var sending by sendingState
        var isBug by isBugState
        var sent by sentState
        if (done) {
            // ── Sucesso ─────────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 32.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 72 dp circle filled with the green at 15% alpha frames the 40 dp check icon
                // drawn in the same green.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF22C55E).copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.CheckCircle, null, tint = Color(0xFF22C55E), modifier = Modifier.size(40.dp))
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    "Valeu, $name! 💙",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                // isBug still holds the kind chosen in the form, so the thanks text matches the
                // kind of message that was sent.
                Text(
                    if (isBug) "Recebemos seu relato e vamos investigar o problema o quanto antes."
                    else "Recebemos sua mensagem. Ela ajuda a deixar o Fennotro cada vez melhor.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            // Keyed on Unit, the effect starts once when the success branch enters composition and
            // waits 2.6 s before calling onDismiss. If the branch leaves composition first, the
            // effect is cancelled and onDismiss is not called.
            LaunchedEffect(Unit) {
                delay(2600)
                onDismiss()
            }
        } else {
            // ── Formulário ──────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding()
                    .imePadding(),
            ) {
                Text("Oi, $name! 👋", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Conta pra gente como está sendo usar o Fennotro. Lemos tudo o que chega.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(18.dp))

                // Both chips read the same boolean, so exactly one is selected at a time, and
                // weight(1f) gives each half of the row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    KindChip(
                        icon = Icons.Outlined.Lightbulb,
                        label = "Sugestão ou elogio",
                        selected = !isBug,
                        onClick = { isBug = false },
                        modifier = Modifier.weight(1f),
                    )
                    KindChip(
                        icon = Icons.Outlined.BugReport,
                        label = "Relatar problema",
                        selected = isBug,
                        onClick = { isBug = true },
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(14.dp))

                // Each edit clears the error, so a validation or send message disappears once the
                // user types. The counter below counts trimmed characters, so "   abc   " shows
                // the minimum hint because 3 < 8.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it; error = null },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 140.dp),
                    placeholder = {
                        Text(
                            if (isBug)
                                "O que aconteceu? Se puder, descreva os passos pra a gente reproduzir o problema."
                            else
                                "O que você está sentindo enquanto usa o Fennotro?",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        )
                    },
                    supportingText = {
                        val len = message.trim().length
                        Text(if (len < 8) "Mínimo de 8 caracteres" else "$len caracteres")
                    },
                    shape = RoundedCornerShape(16.dp),
                )
                // This line sits below the field and shows both validation errors and send
                // failures.
                if (error != null) {
                    Text(
                        error!!,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Spacer(Modifier.height(10.dp))

                Button(
                    onClick = {
                        val body = message
                        when {
                            // The minimum counts trimmed characters, while the 3000 limit counts
                            // the raw text. For example, 10 spaces plus "ok" fails the minimum
                            // because 2 < 8, and 2995 letters plus 10 trailing spaces fails the
                            // maximum because the total is 3005. The minimum is checked first.
                            body.trim().length < 8 -> error = "Escreva um pouco mais pra gente agir (mín. 8 caracteres)."
                            body.length > 3000 -> error = "Bem menos que 3000 caracteres, por favor."
                            else -> {
                                // Setting sending before the launch disables the button through
                                // enabled = !sending and swaps in the spinner, so once recomposed,
                                // further taps don't start another send.
                                sending = true
                                error = null
                                scope.launch {
                                    // runCatching turns an exception from sendFeedback into a
                                    // failure result, so both branches reset sending. Success
                                    // marks the message as sent, and the message text is left in
                                    // place.
                                    runCatching { FeedbackRepo.sendFeedback(name, isBug, body) }
                                        .onSuccess { sending = false; sent = true }
                                        .onFailure { e ->
                                            sending = false
                                            // The failure is classified by substrings of the
                                            // exception message, checked in order, and the first
                                            // match wins. For example, "Connect timeout"
                                            // lowercased contains "timeout", so it gets the
                                            // timeout text before the connection rule is tried. A
                                            // null message becomes empty and falls through to the
                                            // generic text.
                                            val msg = e.message.orEmpty()
                                            error = when {
                                                "tempo esgotado" in msg || "timeout" in msg.lowercase() ->
                                                    "Tempo esgotado. Confira a conexão e tente novamente."
                                                "Tente de novo" in msg
                                                    || "unresolved" in msg.lowercase()
                                                    || "resolve" in msg.lowercase()
                                                    || "connect" in msg.lowercase() ->
                                                    "Sem conexão com a internet. Verifique a Wi-Fi ou os dados móveis e tente de novo."
                                                "Bem menos" in msg ->
                                                    "Mensagem longa demais. Reduza e tente novamente."
                                                "Muitos feedbacks" in msg ->
                                                    "Muitos envios seguidos. Aguarde alguns minutos."
                                                // Any other non-blank message is shown to the user
                                                // word for word.
                                                msg.isNotBlank() -> msg
                                                else -> "Algo deu errado. Tente de novo em instantes."
                                            }
                                        }
                                }
                            }
                        }
                    },
                    enabled = !sending,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    // AnimatedContent animates between the spinner and the label whenever sending
                    // changes. The lambda branches on isSending rather than sending, so content on
                    // its way out keeps the value it was created with.
                    AnimatedContent(sending) { isSending ->
                        if (isSending) {
                            // The 20 dp spinner with a 2 dp stroke fits inside the 52 dp button
                            // without changing its height.
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                        } else {
                            // This is the resting label, an icon plus bold text, shown whenever no
                            // send is running, including after a failure.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.AutoMirrored.Outlined.Send, null)
                                Spacer(Modifier.width(8.dp))
                                Text("Enviar feedback", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
