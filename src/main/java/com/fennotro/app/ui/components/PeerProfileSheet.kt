/*
 * Shows a user's profile, loaded by userId, in a fully expanded modal bottom sheet, and lets the
 * viewer message, block or unblock that user. A LaunchedEffect fetches the profile and the
 * viewer's block list into remembered state holders, and the sheet shows a spinner, a "not found"
 * message or the profile from those values. The same holders are shared by the sheet's block
 * button and the confirmation dialog, and the dialog's handlers are built from them. peerStatus
 * turns the profile's last_seen and is_online fields into the "Online" or "Visto…" line under the
 * name.
 */
package com.fennotro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.PeerInfo
import com.fennotro.app.ui.business.BusinessProfileSection
import com.fennotro.app.ui.theme.FennotroBlue
import com.fennotro.app.util.fullUrl

/**
 * Bottom sheet que exibe o perfil completo de qualquer usuário.
 * Clicar no avatar abre o story diretamente (callback onStoryClick).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeerProfileSheet(
    userId: Int,
    onDismiss: () -> Unit,
    onOpenChat: ((userId: Int, displayName: String, avatarUrl: String?) -> Unit)? = null,
    onStoryClick: ((storyUserId: Int, storyDisplayName: String, storyAvatarUrl: String?) -> Unit)? = null
) {
    // skipPartiallyExpanded = true makes the sheet open at full height instead of stopping
    // half-open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // user stays null until the fetch succeeds, and loading starts true so the first frame shows
    // the spinner rather than the not-found text.
    val user       = remember { mutableStateOf<PeerInfo?>(null) }
    val loading    = remember { mutableStateOf(true) }
    val isBlocked  = remember { mutableStateOf(false) }
    // blockLoading disables the sheet's block button, and showBlockConfirm alone decides whether
    // the confirmation dialog is composed.
    val blockLoading = remember { mutableStateOf(false) }
    val showBlockConfirm = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on userId, so this runs on first composition and again if userId changes. Both calls
    // share one runCatching, so if getUser throws, getBlocks is skipped and user stays null. If
    // only getBlocks throws, the profile still shows and isBlocked keeps its previous value.
    LaunchedEffect(userId) {
        runCatching {
            val res = ApiClient.api.getUser(userId)
            user.value = res.user

            // Verifica se o usuário já está bloqueado
            val blockRes = ApiClient.api.getBlocks()
            // The user counts as blocked only if an entry with the same id is in the list, and a
            // null list counts as not blocked.
            isBlocked.value = blockRes.blocked?.any { it.id == userId } ?: false
        }
        // This sits outside runCatching, so the spinner ends whether the requests succeed or fail.
        loading.value = false
    }

    // The dialog is composed outside the sheet content, and its outside-tap dismissal and the
    // Cancel button both use a DismissBlockConfirm built on the same flag.
    if (showBlockConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissBlockConfirm(showBlockConfirm),
            confirmButton = {
                // The dialog closes before the request; the sheet's button shows the spinner.
                TextButton(
                    onClick = BlockConfirmAction(scope, showBlockConfirm, blockLoading, userId, isBlocked),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (isBlocked.value) FennotroBlue else MaterialTheme.colorScheme.error
                    )
                ) {
                    // Icon and color follow the current state: a blocked user gets the unlock icon
                    // in FennotroBlue, otherwise the block icon in the theme's error color.
                    Icon(if (isBlocked.value) Icons.Default.LockOpen else Icons.Default.Block, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    // The label comes from BlockToggleLabel, built on the same isBlocked holder
                    // that picks the icon above.
                    with(BlockToggleLabel(isBlocked)) { Label() }
                }
            },
            dismissButton = {
                TextButton(onClick = DismissBlockConfirm(showBlockConfirm)) {
                    Text("Cancelar")
                }
            },
            title = {
                Text(
                    if (isBlocked.value) "Desbloquear usuário"
                    else "Bloquear usuário"
                )
            },
            text = {
                val name = user.value?.display_name
                if (isBlocked.value) {
                    // The dialog opens only from the block button, which exists only after a
                    // profile has loaded, so name here comes from that profile.
                    Text("Deseja desbloquear $name?")
                } else {
                    Text("Deseja bloquear $name? Você não receberá mais mensagens desta pessoa.")
                }
            }
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // A fixed 300dp box keeps the sheet from collapsing while loading, and the early return
        // skips the rest of the content.
        if (loading.value) {
            Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FennotroBlue)
            }
            return@ModalBottomSheet
        }

        // A null user after loading means getUser threw or returned no user, and a shorter 200dp
        // placeholder is shown instead.
        val profile = user.value ?: run {
            Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                Text("Perfil não encontrado", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            }
            return@ModalBottomSheet
        }

        // has_story is an integer flag, and only the exact value 1 counts as having a story.
        val hasStory = profile.has_story == 1

        // The column scrolls so that banner, bio, business section and buttons stay reachable on
        // short screens, and navigationBarsPadding keeps the last row above the system navigation
        // bar.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding()) {
            // Banner
            Box(Modifier.fillMaxWidth().height(160.dp)) {
                // A null or blank cover_url falls back to a fixed blue linear gradient.
                if (!profile.cover_url.isNullOrBlank()) {
                    AsyncImage(
                        model = fullUrl(profile.cover_url),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.linearGradient(
                                listOf(Color(0xFF1565C0), Color(0xFF0D47A1))
                            )
                        )
                    )
                }
                // An 80dp strip at the banner's bottom fades from transparent to the surface color
                // at 85% opacity, so the overlapping avatar sits on a softened edge.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
                            )
                        )
                )
            }

            // Avatar sobreposto (clicável quando há story)
            Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) {
                // offset moves only where the avatar is drawn, 40dp up over the banner, while
                // layout still reserves the full 84dp below it before the name column.
                Box(Modifier.align(Alignment.TopCenter).offset(y = (-40).dp)) {
                    Box(
                        Modifier.size(84.dp).then(
                            if (hasStory && onStoryClick != null) {
                                // Clickable only when the user has a story and a handler is given;
                                // otherwise the avatar is inert.
                                // Abre o story diretamente sem fechar o sheet
                                Modifier.clickable(onClick = StoryClickAction(onStoryClick, profile))
                            } else Modifier
                        )
                    ) {
                        // The click is on the enclosing 84dp box, and Avatar only gets hasStory
                        // for its own rendering.
                        Avatar(
                            url = fullUrl(profile.avatar_url),
                            name = profile.display_name,
                            size = 84.dp,
                            hasStory = hasStory
                        )
                    }
                }
            }

            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(52.dp))

                // Nome + selo
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        profile.display_name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // is_verified is an integer flag, and the badge is amber when verified_type is
                    // exactly "business", otherwise FennotroBlue.
                    if (profile.is_verified == 1) {
                        Spacer(Modifier.width(5.dp))
                        Icon(
                            Icons.Default.Verified,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (profile.verified_type == "business") Color(0xFFFFAA00) else FennotroBlue
                        )
                    }
                }

                // Username
                if (!profile.username.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text("@${profile.username}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 13.sp)
                }

                // Status online / última vez visto
                Spacer(Modifier.height(4.dp))
                // peerStatus returns an empty string when last_seen is null or cannot be parsed,
                // and the status line is then left out entirely.
                val statusLabel = peerStatus(profile)
                if (statusLabel.isNotEmpty()) {
                    // Color and italic style follow the raw is_online flag, not the label, so with
                    // is_online 1 and a stale timestamp a "Visto…" label is drawn green and
                    // upright.
                    Text(
                        statusLabel,
                        color = if (profile.is_online == 1) Color(0xFF44BB44) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                        fontSize = 12.sp,
                        fontStyle = if (profile.is_online != 1) FontStyle.Italic else FontStyle.Normal
                    )
                }

                // Bio
                if (!profile.bio.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        profile.bio,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                }

                Spacer(Modifier.height(20.dp))

                // Seção de empresa (se for conta de negócio)
                if (profile.account_type == "business") {
                    // onAskInChat is non-null only when onOpenChat was given, so without a chat
                    // handler the section gets no chat callback.
                    BusinessProfileSection(
                        businessId = profile.id,
                        onAskInChat = onOpenChat?.let { CatalogPickAction(onDismiss, it, profile) }
                    )
                }

                // ── Botões Mensagem + Bloquear na mesma linha ──────────
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Botão Mensagem (ocupa o lado esquerdo)
                    if (onOpenChat != null) {
                        // Both buttons have weight 1f and split the row evenly, and when
                        // onOpenChat is null the block button is the only weighted child and takes
                        // the full width.
                        Button(
                            onClick = OpenChatAction(onDismiss, onOpenChat, profile),
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = FennotroBlue)
                        ) {
                            Icon(Icons.Default.Message, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Mensagem")
                        }
                    }

                    // Botão Bloquear/Desbloquear (ocupa o lado direito)
                    OutlinedButton(
                        onClick = ShowBlockConfirm(showBlockConfirm),
                        modifier = Modifier.weight(1f),
                        enabled = !blockLoading.value,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = if (isBlocked.value) FennotroBlue else MaterialTheme.colorScheme.error
                        )
                    ) {
                        // The button is disabled while blockLoading is true, and
                        // BlockButtonContent draws its content from blockLoading and isBlocked.
                        with(BlockButtonContent(blockLoading, isBlocked)) { Content() }
                    }
                }

                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Returns "Online" when is_online is 1 and last_seen is under two minutes old. Otherwise it
 * returns a Portuguese last-seen label in São Paulo time, or an empty string if there is no
 * timestamp or it will not parse.
 */
private fun peerStatus(peerInfo: PeerInfo): String {
    // With no timestamp there is nothing to confirm or format, so even is_online 1 yields an empty
    // label.
    val lastSeen = peerInfo.last_seen ?: return ""
    // Se is_online == 1 tenta confirmar pelo last_seen (janela de 2min)
    val isOnlineViaHeartbeat = if (peerInfo.is_online == 1) {
        runCatching {
            // The 'Z' in the pattern is a literal, so setting the formatter to UTC is what makes
            // the parsed instant read as UTC.
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale("pt", "BR"))
            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // Normalizes a space-separated timestamp, for example "yyyy-MM-dd HH:mm:ss" becomes
            // "yyyy-MM-ddTHH:mm:ssZ", while a value already ending in Z or containing + is left as
            // is.
            val clean = lastSeen.replace(" ", "T").let { if (!it.endsWith("Z") && !it.contains("+")) "${it}Z" else it }
            // take(20) keeps exactly the 20-character form the pattern expects and drops anything
            // after it.
            val parsed = fmt.parse(clean.take(20))
            // Example: last_seen 90 seconds ago gives diff 90_000, which is under 120_000, so the
            // label is "Online", while 150 seconds gives 150_000 and falls through to the
            // last-seen text.
            val diff = System.currentTimeMillis() - (parsed?.time ?: 0L)
            diff < 120_000 // 2 minutos
        }.getOrDefault(false) // se não conseguir parsear, mostra a última vez visto
    } else false

    // A parse failure in the block above counts as not online, so it falls through to the
    // last-seen formatting, which parses the same string again.
    if (isOnlineViaHeartbeat) return "Online"

    // Formata "Visto por último"
    return runCatching {
        val fmtIn = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale("pt", "BR"))
        fmtIn.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val clean = lastSeen.replace(" ", "T").let { if (!it.endsWith("Z") && !it.contains("+")) "${it}Z" else it }
        // The normalization and parse repeat the online check here, because that check is skipped
        // when is_online is not 1.
        val d = fmtIn.parse(clean.take(20)) ?: return@runCatching ""
        // The instant is parsed as UTC but shown in America/Sao_Paulo, so "today" and "yesterday"
        // follow the São Paulo calendar, not the device's zone.
        val brtZone = java.util.TimeZone.getTimeZone("America/Sao_Paulo")
        val dayFmt  = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale("pt", "BR")).also { it.timeZone = brtZone }
        val timeFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale("pt", "BR")).also { it.timeZone = brtZone }
        val dateFmt = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR")).also { it.timeZone = brtZone }
        val today = java.util.Date()
        // "Yesterday" is now minus exactly 86,400,000 ms, formatted to a São Paulo calendar day.
        val yesterday = java.util.Date(today.time - 86400_000)
        when {
            // Days are compared as yyyy-MM-dd strings. A timestamp on the current São Paulo day
            // gives "Visto hoje às HH:mm", the previous day gives "Visto ontem às HH:mm", and
            // anything older shows only dd/MM/yyyy.
            dayFmt.format(d) == dayFmt.format(today)     -> "Visto hoje às ${timeFmt.format(d)}"
            dayFmt.format(d) == dayFmt.format(yesterday) -> "Visto ontem às ${timeFmt.format(d)}"
            else                                          -> "Visto em ${dateFmt.format(d)}"
        }
    }.getOrDefault("")
}
