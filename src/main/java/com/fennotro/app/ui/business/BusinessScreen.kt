package com.fennotro.app.ui.business

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.MainApp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BillingCatalog
import com.fennotro.app.data.api.BizSettings
import com.fennotro.app.data.api.BusinessMe
import com.fennotro.app.data.api.CatalogItem
import com.fennotro.app.ui.vip.PayButtons
import com.fennotro.app.ui.vip.brDate
import com.fennotro.app.ui.vip.cardBg
import com.fennotro.app.ui.vip.gold
import com.fennotro.app.ui.vip.mutedText
import com.fennotro.app.ui.vip.rememberCheckout
import com.fennotro.app.util.uriRequestBody
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

/** Painel da conta empresarial: plano, respostas automáticas, catálogo, lista de novidades e link. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val me = remember { mutableStateOf<BusinessMe?>(null) }
    val catalog = remember { mutableStateOf<BillingCatalog?>(null) }
    val failed = remember { mutableStateOf(false) }
    val checkout = rememberCheckout(snackbar) { reload(me, catalog, failed) }
    val toast = remember { ToastSender(scope, snackbar) }
    LaunchedEffect(Unit) { reload(me, catalog, failed) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Minha empresa") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") } }
            )
        },
        snackbarHost = { BusinessSnackbarHost(snackbar)() }
    ) { pad ->
        val m = me.value
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (m == null) {
                if (failed.value) {
                    Text("Não foi possível carregar. Verifique sua internet.", color = mutedText)
                    TextButton(onClick = ReloadHandler(scope, me, catalog, failed)) { Text("Tentar de novo") }
                } else CircularProgressIndicator()
                return@Column
            }
            BizCard {
                val until = brDate(m.plan_until)
                Text(
                    when {
                        m.plan == null -> "Nenhum plano ativo"
                        until != null -> "Plano ${planName(m.plan)} ativo até $until"
                        else -> "Plano ${planName(m.plan)} ativo"
                    },
                    fontWeight = FontWeight.Bold, fontSize = 16.sp
                )
                Text(if (m.open_now) "🟢 Aberto agora" else "🔴 Fechado agora", fontSize = 13.sp)
                m.stats?.let { st ->
                    Text(
                        "30 dias: ${st.received} recebidas · ${st.sent} enviadas · ${st.customers} clientes · " +
                            "${st.subscribers} inscritos na lista",
                        color = mutedText, fontSize = 12.sp
                    )
                }
            }
            PlanCard(catalog.value, checkout.busy, BusinessCheckoutStart(checkout))
            AutoReplyCard(m.settings, SaveSettingsHandler(scope, me, snackbar))
            CatalogCard(m.catalog, m.catalog_limit, CatalogHandler(me), toast)
            BroadcastCard(m.broadcasts_left, scope, toast, ReloadHandler(scope, me, catalog, failed))
            m.link?.let { link ->
                val name = (context.applicationContext as? MainApp)?.sessionStore?.user?.display_name ?: "nossa empresa"
                LinkCard(name, link)
            }
        }
    }
}

private fun planName(plan: String) = if (plan == "pro") "Pro" else "Básico"

@Composable
private fun BizCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(cardBg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content
    )
}

/** Plano básico ou pro, mensal ou anual; o produto vem do catálogo pelo tipo, plano e dias. */
@Composable
private fun PlanCard(catalog: BillingCatalog?, busy: Boolean, onBuy: (String, String, String) -> Unit) {
    val pro = remember { mutableStateOf(false) }
    val annual = remember { mutableStateOf(false) }
    val product = catalog?.products?.firstOrNull {
        it.kind == "business" && it.plan == (if (pro.value) "pro" else "basic") && ((it.days ?: 0) >= 365) == annual.value
    }
    BizCard {
        Text("Assinar plano", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterChip(selected = !pro.value, onClick = PlanProOffAction(pro), label = { Text("Básico") })
            FilterChip(selected = pro.value, onClick = PlanProOnAction(pro), label = { Text("Pro") })
            Spacer(Modifier.weight(1f))
            Text("Anual", fontSize = 13.sp)
            Spacer(Modifier.width(6.dp))
            Switch(checked = annual.value, onCheckedChange = PlanAnnualToggle(annual))
        }
        if (product == null) {
            Text("Plano indisponível no momento.", color = mutedText, fontSize = 13.sp)
        } else {
            Text("${product.name} · ${com.fennotro.app.ui.vip.money(product.price, catalog.currency)}", fontSize = 14.sp)
            PayButtons(
                catalog = catalog, busy = busy,
                onPix = PixPurchaseAction(onBuy, product.id, product.name),
                onCard = CardPurchaseAction(onBuy, product.id, product.name)
            )
        }
    }
}

@Composable
private fun AutoReplyCard(settings: BizSettings?, onSave: (BizSettings) -> Unit) {
    val s = settings ?: BizSettings()
    val greetingOn = remember(settings) { mutableStateOf(s.greeting_on) }
    val greeting = remember(settings) { mutableStateOf(s.greeting) }
    val awayOn = remember(settings) { mutableStateOf(s.away_on) }
    val away = remember(settings) { mutableStateOf(s.away) }
    val days = remember(settings) { mutableStateOf((s.hours?.days ?: listOf(1, 2, 3, 4, 5)).toSet()) }
    val start = remember(settings) { mutableStateOf(s.hours?.start ?: "09:00") }
    val end = remember(settings) { mutableStateOf(s.hours?.end ?: "18:00") }
    BizCard {
        Text("Respostas automáticas", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Saudação para novos clientes", Modifier.weight(1f))
            Switch(checked = greetingOn.value, onCheckedChange = AutoReplyGreetingOnToggle(greetingOn))
        }
        OutlinedTextField(greeting.value, AutoReplyGreetingChange(greeting), Modifier.fillMaxWidth(),
            label = { Text("Saudação") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mensagem fora do horário", Modifier.weight(1f))
            Switch(checked = awayOn.value, onCheckedChange = AutoReplyAwayOnToggle(awayOn))
        }
        OutlinedTextField(away.value, AutoReplyAwayChange(away), Modifier.fillMaxWidth(),
            label = { Text("Mensagem de ausência") })
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            DAY_NAMES.forEachIndexed { i, d ->
                val on = i in days.value
                FilterChip(selected = on, onClick = AutoReplyDayToggle(on, i, days), label = { Text(d, fontSize = 11.sp) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(start.value, AutoReplyStartChange(start), Modifier.weight(1f), label = { Text("Abre") }, singleLine = true)
            OutlinedTextField(end.value, AutoReplyEndChange(end), Modifier.weight(1f), label = { Text("Fecha") }, singleLine = true)
        }
        Button(onClick = AutoReplySave(onSave, greetingOn, greeting, awayOn, away, days, start, end)) {
            Text("Salvar respostas")
        }
    }
}

@Composable
private fun CatalogCard(items: List<CatalogItem>, limit: Int, onDone: (List<CatalogItem>) -> Unit, toast: (String) -> Unit) {
    val creating = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<CatalogItem?>(null) }
    BizCard {
        Text("Catálogo (${items.size}/$limit)", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        for (item in items) {
            Row(Modifier.fillMaxWidth().clickable(onClick = CatalogCardEditAction(item, editing)).padding(vertical = 6.dp)) {
                Text(item.title, Modifier.weight(1f))
                item.price?.let { Text(it, color = gold) }
            }
        }
        OutlinedButton(onClick = CatalogCardCreateAction(creating), enabled = items.size < limit) { Text("Adicionar item") }
        if (limit == 0) Text("Assine um plano para usar o catálogo.", color = mutedText, fontSize = 12.sp)
    }
    if (creating.value || editing.value != null) {
        CatalogEditor(editing.value, { list ->
            setCatalogCardCreating(creating, false)
            setCatalogCardEditing(editing, null)
            list?.let(onDone)
        }, toast)
    }
}

@Composable
private fun CatalogEditor(item: CatalogItem?, onDone: (List<CatalogItem>?) -> Unit, toast: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(item?.title ?: "") }
    val price = remember { mutableStateOf(item?.price ?: "") }
    val desc = remember { mutableStateOf(item?.description ?: "") }
    val link = remember { mutableStateOf(item?.link_url ?: "") }
    val image = remember { mutableStateOf<Uri?>(null) }
    val saving = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) image.value = uri }
    AlertDialog(
        onDismissRequest = CatalogEditorDismiss(onDone),
        title = { Text(if (item == null) "Novo item" else "Editar item") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title.value, CatalogTitleInput(title), label = { Text("Título") }, singleLine = true)
                OutlinedTextField(price.value, CatalogPriceInput(price), label = { Text("Preço") }, singleLine = true)
                OutlinedTextField(desc.value, CatalogDescInput(desc), label = { Text("Descrição") })
                OutlinedTextField(link.value, CatalogLinkInput(link), label = { Text("Link") }, singleLine = true)
                TextButton(onClick = CatalogEditorPickImage(picker)) {
                    Text(if (image.value != null) "Imagem escolhida ✓" else "Escolher imagem")
                }
                if (item != null) {
                    TextButton(onClick = CatalogEditorDeleteClick(scope, item, onDone, toast)) { Text("Apagar item") }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = CatalogEditorSaveClick(scope, saving, item, toast, onDone, image, context, title, price, desc, link),
                enabled = !saving.value
            ) { CatalogEditorSaveLabel(saving) }
        },
        dismissButton = { TextButton(onClick = CatalogEditorDismiss(onDone)) { Text("Cancelar") } },
    )
}

@Composable
private fun BroadcastCard(left: Int, scope: CoroutineScope, toast: (String) -> Unit, onSent: () -> Unit) {
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    BizCard {
        Text("Lista de novidades", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text("$left envio(s) restante(s) hoje", color = mutedText, fontSize = 12.sp)
        OutlinedTextField(broadcastText(text), BroadcastTextChange(text), Modifier.fillMaxWidth(),
            label = { Text("Mensagem para os inscritos") })
        Button(
            onClick = BroadcastSend(scope, sending, toast, onSent, text),
            enabled = !broadcastSending(sending) && broadcastText(text).isNotBlank() && left > 0
        ) { with(BroadcastButtonLabel(sending)) { invoke() } }
    }
}

@Composable
private fun LinkCard(name: String, link: String) {
    val context = LocalContext.current
    val qr = remember(link) { qrBitmap(link) }
    BizCard {
        Text("Link do chat da empresa", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text(link, fontSize = 13.sp)
        Image(qr.asImageBitmap(), "QR Code do link", Modifier.size(160.dp).align(Alignment.CenterHorizontally))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = CopyLinkAction(context, link)) { Text("Copiar link") }
            OutlinedButton(onClick = ShareLinkAction(name, link, qr, context)) { Text("Compartilhar") }
        }
    }
}

/** QR Code (preto no branco) do texto. */
internal fun qrBitmap(text: String, size: Int = 384): Bitmap {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val px = IntArray(size * size) { if (m.get(it % size, it / size)) 0xFF000000.toInt() else -1 }
    return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
}

// ----- estado do painel -----

internal suspend fun reload(me: MutableState<BusinessMe?>, catalog: MutableState<BillingCatalog?>, failed: MutableState<Boolean>) {
    try {
        me.value = ApiClient.api.getBusinessMe()
        catalog.value = ApiClient.api.getBillingCatalog()
        failed.value = false
    } catch (_: Exception) {
        failed.value = true
    }
}

internal fun CoroutineScope.toast(snackbar: SnackbarHostState, message: String) {
    launch { snackbar.showSnackbar(message) }
}

internal fun setAutoReplyGreetingOn(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun autoReplyGreetingOn(s: MutableState<Boolean>) = s.value
internal fun setAutoReplyGreeting(s: MutableState<String>, v: String) { s.value = v }
internal fun autoReplyGreeting(s: MutableState<String>) = s.value
internal fun setAutoReplyAwayOn(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun autoReplyAwayOn(s: MutableState<Boolean>) = s.value
internal fun setAutoReplyAway(s: MutableState<String>, v: String) { s.value = v }
internal fun autoReplyAway(s: MutableState<String>) = s.value
internal fun setAutoReplyDays(s: MutableState<Set<Int>>, v: Set<Int>) { s.value = v }
internal fun autoReplyDays(s: MutableState<Set<Int>>) = s.value
internal fun setAutoReplyStart(s: MutableState<String>, v: String) { s.value = v }
internal fun autoReplyStart(s: MutableState<String>) = s.value
internal fun setAutoReplyEnd(s: MutableState<String>, v: String) { s.value = v }
internal fun autoReplyEnd(s: MutableState<String>) = s.value

internal fun setPlanCardPro(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setPlanCardAnnual(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun setCatalogCardCreating(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setCatalogCardEditing(s: MutableState<CatalogItem?>, v: CatalogItem?) { s.value = v }

internal fun setCatalogEditorTitle(s: MutableState<String>, v: String) { s.value = v }
internal fun catalogEditorTitle(s: MutableState<String>) = s.value
internal fun setCatalogEditorPrice(s: MutableState<String>, v: String) { s.value = v }
internal fun catalogEditorPrice(s: MutableState<String>) = s.value
internal fun setCatalogEditorDesc(s: MutableState<String>, v: String) { s.value = v }
internal fun catalogEditorDesc(s: MutableState<String>) = s.value
internal fun setCatalogEditorLink(s: MutableState<String>, v: String) { s.value = v }
internal fun catalogEditorLink(s: MutableState<String>) = s.value
internal fun setCatalogEditorSaving(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun catalogEditorSaving(s: MutableState<Boolean>) = s.value
internal fun catalogEditorImage(s: MutableState<Uri?>) = s.value

internal fun catalogEditorImagePart(context: Context, uri: Uri): MultipartBody.Part {
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val name = "item." + (mime.substringAfter('/').takeIf { it.length in 1..5 } ?: "jpg")
    return MultipartBody.Part.createFormData("image", name, context.uriRequestBody(uri, mime))
}

internal fun setBroadcastText(s: MutableState<String>, v: String) { s.value = v }
internal fun broadcastText(s: MutableState<String>) = s.value
internal fun setBroadcastSending(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun broadcastSending(s: MutableState<Boolean>) = s.value
