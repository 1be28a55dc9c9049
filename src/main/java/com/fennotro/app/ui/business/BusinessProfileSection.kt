/*
 * Loads a business's public profile by id and shows its opening hours, an optional subscribe
 * toggle and a horizontally scrolling catalog, plus a detail dialog for whichever catalog item was
 * tapped. A LaunchedEffect fetches the profile into `info`, and nothing is drawn until that value
 * is non-null and active. The `subscribed` and `busy` state holders are shared between the button
 * and `subscribeToBusiness`, which receives them directly. Tapping a card stores it in `open`,
 * which shows the dialog, and every dialog button or dismissal clears `open` again.
 */
package com.fennotro.app.ui.business

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BusinessProfile
import com.fennotro.app.data.api.CatalogItem
import com.fennotro.app.util.fullUrl
import kotlinx.coroutines.launch

/**
 * Gold is used for item prices in both the catalog card and the dialog, so they share one colour.
 */
private val GoldColor = Color(0xFFFFAA00)
private val MutedColor = Color(0xFF94A3B8)
/**
 * Index 0 is "dom". Day numbers are looked up here after being clamped to 0..6, so an out-of-range
 * value such as 9 shows as "sáb" instead of throwing.
 */
internal val DAY_NAMES = listOf("dom", "seg", "ter", "qua", "qui", "sex", "sáb")

/**
 * Callers that pass no `onAskInChat` get a dialog with only a "Fechar" button.
 */
@Composable
fun BusinessProfileSection(businessId: Int, onAskInChat: ((CatalogItem) -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    // Stays null while loading and also becomes null when the fetch throws, so a failure looks the
    // same as "not loaded yet".
    var info by remember { mutableStateOf<BusinessProfile?>(null) }
    // These are kept as MutableState objects rather than delegated vars because
    // `subscribeToBusiness` takes the holders themselves and works on them.
    val subscribed = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // A non-null value means the detail dialog is showing for that item.
    var open by remember { mutableStateOf<CatalogItem?>(null) }

    // Keyed on `businessId`, so changing the id cancels any running fetch and starts a new one.
    // Any exception leaves the section empty.
    LaunchedEffect(businessId) {
        info = try {
            ApiClient.api.getBusinessProfile(businessId)
        } catch (e: Exception) {
            null
        }
        // The toggle is re-seeded from the server after each load. A failed load resets it to
        // false.
        subscribed.value = info?.subscribed ?: false
    }

    // These early returns draw nothing while loading, after a failed fetch or for an inactive
    // business. Because the dialog code comes later, it is skipped too.
    val businessProfile = info ?: return
    if (!businessProfile.active) return

    Column(modifier = Modifier.fillMaxWidth()) {
        val h = businessProfile.hours
        // The hours row appears only when at least one day is listed.
        if (h != null && h.days.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (businessProfile.open_now) "🟢 Aberto agora" else "🔴 Fechado agora",
                    fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                )
                Spacer(Modifier.width(8.dp))
                // Days are sorted before mapping. For example, days [3, 1] become "seg, qua".
                val days = h.days.sorted().joinToString(", ") {
                    DAY_NAMES[it.coerceIn(0, 6)]
                }
                Text("$days · ${h.start}–${h.end}", color = MutedColor, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
        }

        if (businessProfile.can_subscribe) {
            // `busy` is set before the coroutine starts, so the button is disabled from the first
            // tap. It stays disabled until `busy` goes back to false, and that holder is handed to
            // `subscribeToBusiness`.
            OutlinedButton(
                onClick = {
                    busy.value = true
                    // Toggles the subscription; on failure the current state is kept
                    scope.launch { subscribeToBusiness(businessId, subscribed, busy) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                shape = RoundedCornerShape(12.dp),
            ) {
                // The icon and label describe what a tap will do: a subscribed user sees the "off"
                // icon and the leave text.
                Icon(
                    if (subscribed.value) Icons.Filled.NotificationsOff else Icons.Filled.NotificationsActive,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(if (subscribed.value) "Sair da lista de novidades" else "Receber novidades e promoções")
            }
            Spacer(Modifier.height(14.dp))
        }

        if (businessProfile.catalog.isNotEmpty()) {
            Text("Catálogo", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys come from item ids, so each id must be unique in the list; LazyRow rejects
                // duplicate keys. Tapping a card stores it in `open`.
                items(businessProfile.catalog, key = { it.id }) { item ->
                    Column(
                        modifier = Modifier
                            .width(130.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { open = item },
                    ) {
                        // The card checks only for null, so a blank URL still goes to AsyncImage
                        // here. The dialog below skips blank URLs as well.
                        if (item.image_url != null) {
                            AsyncImage(
                                model = fullUrl(item.image_url),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(130.dp)
                                    .clip(RoundedCornerShape(14.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Box(
                                modifier = Modifier.size(130.dp).clip(RoundedCornerShape(14.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The placeholder shows the uppercased first character of the
                                // title. An empty title gives an empty placeholder.
                                Text(item.title.take(1).uppercase(), fontWeight = FontWeight.Bold, fontSize = 22.sp)
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(item.title, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 2)
                        if (item.price != null) {
                            Text(item.price, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GoldColor, maxLines = 1)
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }
    }

    // The dialog is drawn outside the Column, so it overlays the section. It reappears on
    // recomposition as long as `open` is set.
    open?.let { item ->
        val context = LocalContext.current
        // When a chat callback exists, the confirm slot asks in chat and the dismiss slot closes.
        // Without a callback, the confirm slot itself is "Fechar" and there is no dismiss button.
        AlertDialog(
            onDismissRequest = { open = null },
            confirmButton = {
                if (onAskInChat != null) {
                    // The lambda is remembered per callback and item, so it is rebuilt when either
                    // changes. It calls the callback before clearing `open`, which closes the
                    // dialog.
                    TextButton(onClick = remember(onAskInChat, item) { { onAskInChat(item); open = null } }) { Text("Perguntar no chat") }
                } else {
                    TextButton(onClick = { open = null }) { Text("Fechar") }
                }
            },
            dismissButton = {
                if (onAskInChat != null) {
                    TextButton(onClick = { open = null }) { Text("Fechar") }
                }
            },
            title = { Text(item.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both null and blank URLs skip the image here, so no empty image box is
                    // shown.
                    if (!item.image_url.isNullOrBlank()) {
                        AsyncImage(
                            model = fullUrl(item.image_url),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(180.dp)
                                .clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    if (item.price != null) {
                        Text(item.price, color = GoldColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    if (item.description != null) {
                        Text(item.description, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    // The link is handed to whatever activity handles ACTION_VIEW for the parsed
                    // URI; if none can (no scheme, or one no app handles), a toast says so.
                    if (item.link_url != null) {
                        // Zero content padding lines the link text up with the price and
                        // description above it.
                        TextButton(
                            onClick = {
                                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.link_url))) }
                                catch (_: ActivityNotFoundException) { Toast.makeText(context, "Não foi possível abrir o link.", Toast.LENGTH_SHORT).show() }
                            },
                            contentPadding = PaddingValues(0.dp),
                        ) { Text("Abrir link") }
                    }
                }
            },
        )
    }
}
