/*
 * Two Compose flows for paid groups share this file: a purchase dialog for people joining, and a
 * full-screen settings screen for the group's owner. paywallFrom turns a failed request into a
 * GroupPaywall when the server answered 402. The caller can then show GroupPaywallDialog, which
 * sends the paywall's Pix and card options to the shared checkout. PaidGroupSettingsDialog keeps
 * its loaded info, switch, price text and message in MutableState holders, loads them through
 * paidGroupSettingsDialogLoad on entry and on every resume, and saves through setGroupPaid. After
 * a successful save it reloads the same data.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import android.content.Context
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.gson.Gson
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BillingCatalog
import com.fennotro.app.data.api.GroupPaidInfo
import com.fennotro.app.data.api.GroupPaidUpdate
import com.fennotro.app.data.api.GroupPaywall
import com.fennotro.app.data.api.PayoutFlags
import com.fennotro.app.data.api.UrlResponse
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.ui.theme.fennotroDark
import com.fennotro.app.ui.vip.PayButtons
import com.fennotro.app.ui.vip.cardBg
import com.fennotro.app.ui.vip.gold
import com.fennotro.app.ui.vip.money
import com.fennotro.app.ui.vip.mutedText
import com.fennotro.app.ui.vip.okGreen
import com.fennotro.app.ui.vip.rememberCheckout
import com.fennotro.app.util.InAppTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

// Grupos pagos. Dois lados:
//   - Quem entra: o servidor responde 402 com o preco e a tela abre um
//     dialogo de compra.
//   - Quem administra: uma tela completa para conectar o Mercado Pago,
//     definir o preco e ver quanto ja recebeu.

/** Le o corpo do 402 e devolve o paywall, se a resposta for essa. */
fun paywallFrom(e: Throwable): GroupPaywall? {
    val http = e as? HttpException ?: return null
    // Any status other than 402, including other 4xx codes, gives null, so callers can treat null
    // as "not a paywall" and handle the error their own way.
    if (http.code() != 402) return null
    return try {
        // The error body is a one-shot stream, so reading it here consumes it; any JSON or read
        // failure falls through to the catch and also yields null.
        val body = http.response()?.errorBody()?.string()
        Gson().fromJson(body, GroupPaywall::class.java)
    } catch (ex: Exception) { null }
}

// Dialogo de compra. `onPaid` e repassado ao checkout.
@Composable
fun GroupPaywallDialog(p: GroupPaywall, onPaid: () -> Unit, onDismiss: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    // Wrapping onPaid in a remembered suspend lambda keyed on onPaid keeps the same callback
    // across recompositions until the caller passes a different onPaid.
    val checkout = rememberCheckout(snackbar, remember(onPaid) { suspend { onPaid() } })
    // The fallback name is used both in the subtitle and in the checkout actions below.
    val name = p.group_name ?: "este grupo"

    Dialog(onDismissRequest = onDismiss) {
        Box(contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(cardBg)
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Cabecalho com icone sobre um circulo em gradiente.
                Box(
                    modifier = Modifier
                        .size(64.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(gold, Color(0xFFFF7A00)))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.WorkspacePremium, null, tint = Color(0xFF1A1200), modifier = Modifier.size(32.dp))
                }
                Spacer(Modifier.height(14.dp))
                Text("Grupo exclusivo", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(name, color = mutedText, fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))

                val price = money(p.price, p.currency)
                Text(price, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text(
                    "por ${p.period_days} dias de acesso · sem renovação automática",
                    color = mutedText, fontSize = 12.sp
                )
                Spacer(Modifier.height(18.dp))

                // The catalog is rebuilt from the paywall's own currency and method flags, so the
                // buttons offer only what this group's owner has enabled.
                val catalog = BillingCatalog(true, p.currency, p.pix, p.card)
                PayButtons(
                    catalog,
                    busy = checkout.busy,
                    onPix = remember(checkout, p) { PixCheckoutAction(checkout, name, p) },
                    onCard = remember(checkout, p) { CardCheckoutAction(checkout, name, p) }
                )

                // With neither method enabled there is nothing to press, so this notice explains
                // the empty button area.
                if (!p.pix && !p.card) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "O dono deste grupo ainda está configurando os pagamentos.",
                        color = mutedText, fontSize = 12.sp, textAlign = TextAlign.Center
                    )
                }

                TextButton(onClick = onDismiss) { Text("Agora não") }
            }
            // Avisos do checkout aparecem por cima do dialogo.
            SnackbarHost(
                hostState = snackbar,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Owner screen for a group's paid access, identified by groupId. It shows a spinner until the
 * first load fills info, then three cards: payout connection, price and switch with a save button,
 * and earnings. Any save or connect message appears at the bottom.
 */
@Composable
fun PaidGroupSettingsDialog(groupId: Int, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The raw MutableState holders are kept next to the delegated vars because the load helper and
    // the input and connect actions need the holders themselves, not just their values.
    val infoState = remember { mutableStateOf<GroupPaidInfo?>(null) }
    var info by infoState
    val enabledState = remember { mutableStateOf(false) }
    var enabled by enabledState
    val priceState = remember { mutableStateOf("") }
    var price by priceState
    var saving by remember { mutableStateOf(false) }
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState

    suspend fun load() = paidGroupSettingsDialogLoad(groupId, infoState, priceState, enabledState)
    // Runs once per entry into composition; later refreshes come only from the resume observer
    // below.
    LaunchedEffect(Unit) { load() }
    // Ao voltar para o app (por exemplo, do Mercado Pago), relemos os dados.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner removes the old observer and registers a fresh one;
    // onDispose removes it when the dialog leaves.
    DisposableEffect(lifecycle) {
        // A lifecycle already in the resumed state replays ON_RESUME to a newly added observer, so
        // opening the screen can trigger a second load beside the LaunchedEffect one.
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) scope.launch { load() }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Platform width is turned off and the window does not fit system windows, so the screen fills
    // the display and the padding below keeps content clear of the bars and the keyboard.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Column(Modifier.fillMaxSize().background(fennotroDark).systemBarsPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onDismiss) { Icon(Icons.Filled.ArrowBack, "Voltar") }
                Text("Grupo pago", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }

            // Copying the delegated state into a local val allows the null check to smart-cast; a
            // delegated property cannot be smart-cast.
            val i = info
            if (i == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // Missing payout data falls back to a default PayoutFlags, so the rows below can
                // always read mp and mp_available.
                val payouts = i.payouts ?: PayoutFlags()
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(
                        "Cobre por 30 dias de acesso. O dinheiro cai direto na sua conta, e o " +
                            "Fennotro fica com ${i.fee_percent}% de cada venda. Quem já está no " +
                            "grupo continua de graça.",
                        color = mutedText, fontSize = 13.sp, lineHeight = 19.sp
                    )

                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp)).background(cardBg).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text("1. Onde você vai receber", fontWeight = FontWeight.Bold)
                        ConnectRow(
                            title = "Mercado Pago",
                            connected = payouts.mp,
                            available = payouts.mp_available,
                            sub = if (payouts.mp) "Conectado · você recebe por Pix e cartão"
                                else "Conecte para receber por Pix e cartão",
                            onConnect = remember { OpenMpConnectAction(scope, msgState, context) },
                            onDisconnect = {
                                scope.launch {
                                    // After a disconnect the screen reloads so the Mercado Pago
                                    // row and the switch reflect the new payouts; any failure
                                    // leaves the screen unchanged and shows no message.
                                    try { ApiClient.api.disconnectMp(); load() }
                                    catch (e: Exception) {}
                                }
                            }
                        )
                        // This notice appears whenever payouts are not available, in which case
                        // ConnectRow also disables its Conectar button.
                        if (!payouts.mp_available) {
                            Text("Os recebimentos abrem em breve.", color = mutedText, fontSize = 12.sp)
                        }
                    }

                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp)).background(cardBg).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text("2. Preço do acesso", fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Cobrar para entrar", fontWeight = FontWeight.SemiBold)
                                Text("Novos membros pagam a cada 30 dias", color = mutedText, fontSize = 12.sp)
                            }
                            // The switch can be turned on only while Mercado Pago is connected,
                            // but if it is already on it stays usable so the owner can still turn
                            // charging off.
                            Switch(
                                checked = enabled,
                                onCheckedChange = { enabled = it },
                                enabled = payouts.mp || enabled
                            )
                        }
                        OutlinedTextField(
                            value = price,
                            onValueChange = remember { PriceInputFilter(priceState) },
                            label = { Text("Preço (R$)") },
                            supportingText = { PriceRangeText(i) },
                            prefix = { Text("R$ ") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The field uses a comma as the decimal mark, so it is swapped for a dot
                        // before parsing: "19,90" gives 19.9, while an empty or malformed field
                        // gives 0.0.
                        val priceValue = price.replace(',', '.').toDoubleOrNull() ?: 0.0
                        if (priceValue > 0) {
                            // Share left after the app fee: a price of 20.0 with fee_percent 10
                            // gives 20.0 * 90 / 100 = 18.0.
                            val receives = priceValue * (100 - i.fee_percent) / 100
                            Text(
                                "Você recebe ${money(receives, "brl")} por pessoa " +
                                    "(o Mercado Pago também desconta a tarifa dele).",
                                color = mutedText, fontSize = 12.sp, lineHeight = 17.sp
                            )
                        }
                        Button(
                            onClick = {
                                scope.launch {
                                    // The old message is cleared first so a stale result does not
                                    // show while the new request runs.
                                    msg = null
                                    saving = true
                                    // Ligado exige preco maior que zero.
                                    if (enabled && priceValue <= 0) {
                                        // This early exit has to reset saving itself, because it
                                        // returns before the shared reset at the end of the
                                        // coroutine.
                                        saving = false; msg = "Informe um preço maior que zero."; return@launch
                                    }
                                    try {
                                        // The price goes in reais; a refusal (price outside the
                                        // range, no payout account) comes back as ok=false with
                                        // its reason. A saved change reloads payouts and earnings.
                                        val r = ApiClient.api.setGroupPaid(groupId, GroupPaidUpdate(enabled, priceValue))
                                        msg = if (!r.ok) r.error ?: "Não foi possível salvar. Tente de novo."
                                            else if (r.enabled) "Cobrança ativada." else "Cobrança desativada. Quem já entrou continua de graça."
                                        // Only a save the server accepted triggers a reload;
                                        // because the price field is already filled, load
                                        // refreshes info without overwriting the owner's input.
                                        if (r.ok) load()
                                    } catch (e: Exception) {
                                        // Status codes without a specific text, and non-HTTP
                                        // failures, fall back to the generic retry message.
                                        msg = when ((e as? HttpException)?.code()) {
                                            409 -> "Conecte o Mercado Pago antes de ativar."
                                            403 -> "Só o criador do grupo pode alterar isso."
                                            503 -> "Recebimentos por aqui ainda não estão abertos."
                                            else -> "Não foi possível salvar. Tente de novo."
                                        }
                                    }
                                    // Runs after both the success and the failure path, so the
                                    // button comes back after every attempt except the validation
                                    // exit above.
                                    saving = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving, shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = fennotroBlue)
                        ) {
                            if (saving) CircularProgressIndicator(
                                modifier = Modifier.size(18.dp), strokeWidth = 2.dp,
                                color = Color.White
                            ) else Text("Salvar", fontWeight = FontWeight.Bold)
                        }
                    }

                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp)).background(cardBg).padding(16.dp)
                    ) {
                        Text("Seus ganhos", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // One line is shown for each earnings entry, each formatted in that
                        // entry's own currency.
                        Text("${i.paying_members} membro(s) com acesso pago ativo", color = mutedText, fontSize = 13.sp)
                        if (i.earnings.isEmpty()) {
                            Text("Nenhuma venda ainda.", color = mutedText, fontSize = 13.sp)
                        } else {
                            i.earnings.forEach {
                                Text(
                                    "${money(it.net30, it.currency)} nos últimos 30 dias · " +
                                        "${money(it.net, it.currency)} no total (${it.sales} vendas)",
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }

                    // The !! is needed because msg is a delegated property that cannot be
                    // smart-cast after the null check.
                    if (msg != null) Text(msg!!, color = gold, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Shows a status icon, a title and a subtitle. When connected and given onDisconnect it shows
 * Desconectar; when not connected it shows Conectar, enabled only if the service is available.
 * When connected with a null onDisconnect, no button is shown.
 */
@Composable
private fun ConnectRow(
    title: String,
    connected: Boolean,
    available: Boolean,
    sub: String,
    onConnect: () -> Unit,
    onDisconnect: (() -> Unit)?
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (connected) Icons.Filled.CheckCircle else Icons.Filled.AccountBalanceWallet,
            contentDescription = null,
            tint = if (connected) okGreen else mutedText
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(sub, color = mutedText, fontSize = 12.sp)
        }
        when {
            connected && onDisconnect != null ->
                TextButton(onDisconnect) { Text("Desconectar", color = Color(0xFFFF8A8A)) }
            !connected ->
                TextButton(onConnect, enabled = available) { Text("Conectar") }
        }
    }
}

/**
 * Fetches the group's paid settings into info. A failed fetch is ignored and keeps whatever info
 * held before, so the spinner stays up only if no load has ever succeeded.
 */
internal suspend fun paidGroupSettingsDialogLoad(
    groupId: Int,
    info: MutableState<GroupPaidInfo?>,
    price: MutableState<String>,
    enabled: MutableState<Boolean>,
) {
    try { info.value = ApiClient.api.getGroupPaid(groupId) } catch (e: Exception) {}
    info.value?.let {
        // The switch and price are seeded only while the price field is empty, so a reload on
        // resume or after a save does not overwrite what the owner is typing; a cleared field does
        // get refilled.
        if (price.value.isEmpty()) {
            enabled.value = it.enabled
            // The stored price is shown with two decimals and a comma, so 19.9 becomes "19,90"; a
            // price of zero or less leaves the field empty.
            price.value = if (it.price_brl > 0) "%.2f".format(it.price_brl).replace('.', ',') else ""
        }
    }
}

// Pede uma URL ao servidor e a abre numa aba do app; erros vao para `msg`.
internal fun paidGroupSettingsDialogOpenUrl(
    scope: CoroutineScope,
    msg: MutableState<String?>,
    context: Context,
    call: suspend () -> UrlResponse,
): Job = scope.launch {
    // Every failure path sets msg and gives null, so only a successful call reaches the
    // tab-opening step.
    val response = try {
        call()
    } catch (e: HttpException) {
        msg.value = try {
            // The message comes from the "error" field of the JSON error body; optString returns
            // an empty string if that field is absent, and an empty or non-JSON body throws and
            // gives "Erro".
            JSONObject(e.response()?.errorBody()?.string() ?: "").optString("error")
        } catch (ex: Exception) { "Erro" }
        null
    } catch (e: Exception) {
        // Any non-HTTP exception, such as a network failure, gets the no-connection text.
        msg.value = "Sem conexão. Tente de novo."
        null
    }
    // A tab opens only when there is a response that carries a URL.
    response?.url?.let { InAppTab.open(context, it) }
}

/**
 * Each helper from here on reads or writes just the MutableState passed in, with the same effect
 * as assigning the delegated variable inside the dialog.
 */
internal fun paidGroupSettingsDialogSetEnabled(enabled: MutableState<Boolean>, value: Boolean) { enabled.value = value }

internal fun paidGroupSettingsDialogSetPrice(price: MutableState<String>, value: String) { price.value = value }

internal fun isSaving(saving: MutableState<Boolean>): Boolean = saving.value

internal fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

internal fun isEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

internal fun setMsg(msg: MutableState<String?>, value: String?) { msg.value = value }
