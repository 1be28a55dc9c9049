/*
 * Shows a confirmation screen for a group opened from a link, where the user either joins it or
 * goes back. When the screen first appears, and whenever inviteCode changes, it fetches the group
 * by numeric id or by invite code. The body then shows a spinner, an error with a back button, or
 * a preview of the group. Existing members get a button that calls onJoined at once. Everyone else
 * gets Cancel and Enter buttons, and Enter hands the work to GroupJoinLaunchAction together with
 * the joining, error and paywall state holders. A non-null paywall shows GroupPaywallDialog, and
 * paying there also ends in onJoined, so onJoined is the only way into the group and onBack the
 * way out.
 */
package com.fennotro.app.ui.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupPaywall
import com.fennotro.app.data.model.Group
import com.fennotro.app.ui.groupchat.BackButton
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.util.fullUrl

// Preview of a group reached through a link: the user sees its
// name/description/members and must explicitly confirm before joining.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupJoinScreen(
    inviteCode: String,
    onJoined: (groupId: Int, groupName: String, groupAvatarUrl: String?) -> Unit,
    onBack: () -> Unit,
) {
    // Coroutines launched through this scope belong to this composition and are cancelled when the
    // screen leaves it, so a join started from here cannot outlive the screen.
    val scope = rememberCoroutineScope()
    var group by remember { mutableStateOf<Group?>(null) }
    var loading by remember { mutableStateOf(true) }
    // The MutableState object is kept beside the delegated var because join() passes the holder
    // itself to GroupJoinLaunchAction, which lets that action update the flag that the Enter
    // button reads.
    val joiningState = remember { mutableStateOf(false) }
    var joining by joiningState
    // Held as an object for the same reason as joiningState: the join action gets the holder, so a
    // failed join can set the message that this screen renders.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Only set by the load below, from the role fields of the response; a successful join does not
    // update it on this screen.
    var isMember by remember { mutableStateOf(false) }
    // Paywall returned by a join attempt, shown as a dialog.
    val paywallState = remember { mutableStateOf<GroupPaywall?>(null) }
    // Drives the dialog block further down: non-null shows the dialog and null hides it.
    var paywall by paywallState

    // Public group links arrive as "id:N" — everything else is an invite code.
    val publicId = if (inviteCode.startsWith("id:")) inviteCode.removePrefix("id:").toIntOrNull() else null

    // Keyed on inviteCode, so a new code cancels the running fetch and starts again, resetting
    // loading and error first. publicId is recomputed from the same string, so the id and the code
    // always agree.
    LaunchedEffect(inviteCode) {
        loading = true
        error = null
        try {
            // Example: "id:42" calls getGroup(42). "id:abc" fails toIntOrNull, so publicId is null
            // and the whole string "id:abc" is sent to getGroupByInviteCode.
            val r = if (publicId != null) ApiClient.api.getGroup(publicId)
                    else ApiClient.api.getGroupByInviteCode(inviteCode)
            group = r.group
            // Membership counts if either the nested group or the top-level response carries a
            // non-null my_role; both are checked because either field may be the one that is
            // filled.
            isMember = r.group?.my_role != null || r.my_role != null
            // A response without a group becomes the not-found message, so a finished load always
            // leaves either a group or an error for the when below.
            if (r.group == null) error = "Grupo não encontrado."
        } catch (e: Exception) {
            // Every exception, whatever its cause, becomes one of two fixed messages. A public-id
            // link reads as a private group, and an invite-code link reads as an invalid or
            // expired invite.
            error = if (publicId != null)
                "Este grupo é privado. Peça um link de convite a um administrador."
            else "Convite inválido ou expirado."
        }
        // Reached on both the success path and the catch path, so the spinner clears even after a
        // failure.
        loading = false
    }

    // Launch the join. This is the one real action on this screen, so on
    // success we tell the caller it's safe to switch to the group's chat.
    fun join() {
        // Does nothing until the group has loaded; in practice the Enter button only exists once
        // group is non-null.
        val g = group ?: return
        // A public link joins by the numeric group id, while an invite link sends the raw code; a
        // paid group answers 402 and its paywall opens instead of the chat.
        GroupJoinLaunchAction(scope, g, inviteCode, publicId, joiningState, errorState, paywallState, onJoined)()
    }

    // If the group name is missing from both the paywall and the loaded group, the name passed on
    // is an empty string. The avatar may stay null.
    paywall?.let { p ->
        GroupPaywallDialog(
            p,
            onDismiss = { paywall = null },
            onPaid = {
                paywall = null
                // group_name/avatar come from `p` in case `group`
                // hasn't loaded yet.
                val g = group
                onJoined(p.group_id, p.group_name ?: (g?.name ?: ""), p.group_avatar ?: g?.avatar_url)
            },
        )
    }

    // The dialog above is drawn before the Scaffold and is independent of the loading, error and
    // group branches, so a paywall can show over any of them.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Link do grupo", fontWeight = FontWeight.Bold) },
            navigationIcon = { BackButton(onBack) },
        )
    }) { padding ->
        Box(
            Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters: loading wins over everything, and any non-null error hides the
            // preview even when a group was loaded.
            when {
                loading -> CircularProgressIndicator(color = fennotroBlue)
                error != null -> Column(
                    Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The !! holds because this branch is only reached when error is non-null.
                    Text(error!!, color = MaterialTheme.colorScheme.error,
                         textAlign = TextAlign.Center)
                    Button(onClick = onBack) { Text("Voltar") }
                }
                group != null -> Column(
                    Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Group avatar
                    Box(
                        Modifier.size(84.dp).clip(CircleShape)
                            .background(fennotroBlue.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar path goes through fullUrl, and a null or blank result falls
                        // back to a letter badge instead of an image request.
                        val av = fullUrl(group!!.avatar_url)
                        if (!av.isNullOrBlank()) {
                            AsyncImage(
                                model = av, contentDescription = group!!.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            // Example: a group named "ana" shows "A", and an empty name shows "G".
                            Text(
                                (group!!.name.firstOrNull()?.uppercase() ?: "G"),
                                color = fennotroBlue, fontSize = 32.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(group!!.name,
                         fontWeight = FontWeight.Bold,
                         textAlign = TextAlign.Center,
                         style = MaterialTheme.typography.titleLarge)
                    if (!group!!.description.isNullOrBlank()) {
                        Text(group!!.description!!,
                             color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                             textAlign = TextAlign.Center,
                             style = MaterialTheme.typography.bodyMedium)
                    }
                    // Pluralises on exactly one: 1 gives "1 membro", while 0 or 3 give "0 membros"
                    // and "3 membros".
                    Text("${group!!.member_count} membro${if (group!!.member_count != 1) "s" else ""}",
                         color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                         style = MaterialTheme.typography.bodySmall)

                    Spacer(Modifier.height(8.dp))

                    // Members see a notice and an open button, and non-members see the join
                    // prompt; this flag never switches during the screen's lifetime.
                    if (isMember) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Row(
                                Modifier
                                    .background(fennotroBlue.copy(alpha = 0.1f),
                                                RoundedCornerShape(12.dp))
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(Icons.Filled.CheckCircle, contentDescription = null,
                                     modifier = Modifier.size(18.dp), tint = fennotroBlue)
                                Text("Você já está nesse grupo",
                                     color = fennotroBlue,
                                     style = MaterialTheme.typography.bodyMedium,
                                     fontWeight = FontWeight.Medium)
                            }
                            // Existing members skip the join request entirely. The button only
                            // navigates to the group.
                            Button(
                                onClick = {
                                    val g = group ?: return@Button
                                    onJoined(g.id, g.name, g.avatar_url)
                                },
                                modifier = Modifier.fillMaxWidth().height(52.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = fennotroBlue),
                                shape = RoundedCornerShape(14.dp)
                            ) { Text("Abrir grupo", maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis) }
                        }
                    } else {
                        Text("Entrar no grupo ${group!!.name}?",
                             style = MaterialTheme.typography.titleMedium,
                             fontWeight = FontWeight.SemiBold,
                             textAlign = TextAlign.Center,
                             color = MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.height(4.dp))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Cancel reuses onBack, so backing out here and using the top bar's
                            // back button behave the same.
                            OutlinedButton(
                                onClick = onBack,
                                modifier = Modifier.weight(1f).height(52.dp),
                                shape = RoundedCornerShape(14.dp),
                            ) { Text("Cancelar") }
                            // Disabled while joiningState is true, so repeated taps during an
                            // in-flight join cannot start a second request; the label is swapped
                            // for a small white spinner for the same period.
                            Button(
                                onClick = { join() },
                                enabled = !joining,
                                modifier = Modifier.weight(1f).height(52.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = fennotroBlue),
                                shape = RoundedCornerShape(14.dp),
                            ) {
                                if (joining) CircularProgressIndicator(Modifier.size(20.dp),
                                                                       color = Color.White, strokeWidth = 2.dp)
                                else Text("Entrar", color = Color.White, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                            }
                        }
                    }
                    if (error != null) {
                        Text(error!!, color = MaterialTheme.colorScheme.error,
                             style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}
