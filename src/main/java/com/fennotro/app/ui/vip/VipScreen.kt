/*
 * Renders the VIP purchase screen as one scrolling column: a header with the member's status, a
 * fixed list of perks, a story-ghost switch for members, plan cards with payment buttons, and a
 * premium-username lookup. The billing catalog is fetched when the screen first composes and again
 * whenever the checkout controller calls back. Every section reads the same `catalog` state, so a
 * successful reload refreshes status, prices and username prices together. The `annual` flag picks
 * which product id goes to the checkout actions. UsernameSection keeps its own input and lookup
 * state and sends errors back through a callback that shows them in the parent's snackbar.
 */
package com.fennotro.app.ui.vip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BillingCatalog
import com.fennotro.app.data.api.UsernameCheck
import com.fennotro.app.data.model.User
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.ui.theme.fennotroSky
import kotlinx.coroutines.launch

/**
 * Static rows shown to everyone whatever the catalog state; list order is display order.
 */
private val perks = listOf(
    Perk(Icons.Filled.Verified, "Selo de verificado", "O selo azul ao lado do seu nome, em todo o Fennotro"),
    Perk(Icons.Filled.AlternateEmail, "@username premium", "Nomes curtos como @ana ou @leo, sem pagar à parte"),
    Perk(Icons.Filled.CloudUpload, "Arquivos de até 95 MB", "Vídeos e documentos maiores (grátis: até 50 MB)"),
    Perk(Icons.Filled.AutoStories, "Stories por 48 horas", "O dobro do tempo no ar e até 30 stories ativos"),
    Perk(Icons.Filled.VisibilityOff, "Ver stories sem aparecer", "Assista sem entrar na lista de visualizações"),
    Perk(Icons.Filled.PushPin, "Fixe até 10 conversas", "No plano grátis são 3"),
    Perk(Icons.Filled.Favorite, "Apoie a privacidade", "Ajude a manter um mensageiro independente e sem anúncios")
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VipScreen(user: User? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Stays null until a fetch succeeds, so a failed first load leaves the plans section showing
    // the error text or spinner.
    var catalog by remember { mutableStateOf<BillingCatalog?>(null) }
    var loadError by remember { mutableStateOf(false) }
    // Defaults to true, so the annual card starts selected and the pay buttons start out targeting
    // vip_annual.
    var annual by remember { mutableStateOf(true) }

    // On failure the previous catalog is kept and the error flag is raised
    suspend fun reload() {
        // The try expression's value becomes the new catalog; loadError is cleared only after the
        // call returns without throwing.
        catalog = try {
            val c = ApiClient.api.getBillingCatalog()
            loadError = false
            c
        } catch (e: Exception) {
            loadError = true
            catalog
        }
    }
    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // The lambda lets the checkout controller trigger a catalog refetch, which is how VIP status
    // and prices update after a purchase.
    val controller = rememberCheckout(snackbar) { reload() }
    val busy = controller.busy

    // Copied into a local val because the delegated `catalog` property cannot be smart-cast; `cat`
    // can be null-checked once and used as non-null after.
    val cat = catalog
    val me = cat?.me
    // Falls back to "brl" while no catalog is loaded; this code is passed to every money() call
    // below.
    val currency = cat?.currency ?: "brl"
    // False while the catalog is null, and also when the catalog enables neither pix nor card.
    val hasPayment = cat != null && (cat.pix || cat.card)

    Scaffold(
        topBar = { TopAppBar(title = { Text("Fennotro VIP") }) },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Cabeçalho dourado
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(gold, Color(0xFFFF7A00)))),
                contentAlignment = Alignment.Center
            ) {
                Text("👑", fontSize = 36.sp)
            }
            Spacer(Modifier.height(14.dp))
            Text("Fennotro VIP", fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))

            // A null `me` or null catalog counts as not VIP, so the marketing text shows until
            // data arrives.
            if (me?.vip == true) {
                // A null result from brDate is shown as permanent VIP, which matches the plans
                // section being hidden when vip_until is null.
                val until = brDate(me.vip_until)
                StatusPill(
                    if (until != null) "VIP ativo até $until" else "VIP permanente ✨",
                    okGreen
                )
            } else {
                Text(
                    "Mais espaço, mais tempo e mais estilo.\nSegurança e privacidade são iguais para todos.",
                    color = mutedText, fontSize = 14.sp, textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
            }

            Spacer(Modifier.height(20.dp))

            // Benefícios
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(cardBg)
                    .padding(vertical = 6.dp)
            ) {
                for (p in perks) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(gold.copy(alpha = 0.14f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(p.icon, null, modifier = Modifier.size(20.dp), tint = gold)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(horizontalAlignment = Alignment.Start) {
                            Text(p.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(p.text, color = mutedText, fontSize = 12.5.sp, lineHeight = 17.sp)
                        }
                    }
                }
            }

            // Espiar stories para quem é VIP
            if (me?.vip == true) {
                Spacer(Modifier.height(14.dp))
                // Keyed on the server's story_ghost: a reload that brings a different value
                // recreates the state from it, dropping the local toggle, while an unchanged key
                // keeps local changes.
                val ghost = remember(me.story_ghost) { mutableStateOf(me.story_ghost) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(cardBg)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.VisibilityOff, null, tint = fennotroSky)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Ver stories sem aparecer", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("Você não entra na lista de quem viu",
                            color = mutedText, fontSize = 12.sp)
                    }
                    // The switch flips at once; the server's answer (or the revert on failure) then
                    // decides the shown state.
                    Switch(checked = ghost.value, onCheckedChange = GhostToggle(scope, ghost))
                }
            }

            // Planos: ocultos apenas para VIP permanente
            if (me?.vip != true || me.vip_until != null) {
                // Reached by non-members and by members with an expiry date. The `me.vip_until`
                // access compiles because that operand runs only when vip is true, so `me` is
                // non-null.
                Spacer(Modifier.height(22.dp))

                // Both products are looked up by fixed ids; if either is missing, the cards are
                // not shown even though the catalog loaded, and the error or spinner branch runs.
                val monthly = cat?.products?.firstOrNull { it.id == "vip_monthly" }
                val annualP = cat?.products?.firstOrNull { it.id == "vip_annual" }
                // Branch order: both products present shows plans, otherwise a recorded load error
                // shows the message, otherwise a spinner.
                if (monthly != null && annualP != null) {
                    Text(
                        if (me?.vip == true) "Estender o VIP" else "Escolha seu plano",
                        modifier = Modifier.fillMaxWidth(),
                        fontSize = 17.sp, fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(10.dp))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        PlanCard(
                            modifier = Modifier.weight(1f),
                            title = "Mensal",
                            price = money(monthly.price, currency),
                            sub = "por mês",
                            badge = null,
                            selected = !annual,
                            onClick = { annual = false }
                        )
                        // Percentage saved by the annual plan against twelve monthly payments,
                        // truncated by toInt. Example: monthly 10.0 and annual 96.0 give
                        // 96*100/120 = 80, so saving is 20 and the badge reads "-20%"; zero or
                        // negative savings hide the badge.
                        val saving = (100.0 - (annualP.price * 100.0 / (monthly.price * 12.0))).toInt()
                        PlanCard(
                            modifier = Modifier.weight(1f),
                            title = "Anual",
                            price = money(annualP.price, currency),
                            sub = "≈ ${money(annualP.price / 12.0, currency)}/mês",
                            badge = if (saving > 0) "-$saving%" else null,
                            selected = annual,
                            onClick = { annual = true }
                        )
                    }

                    Spacer(Modifier.height(14.dp))
                    // Id and display name both follow the `annual` flag, which only the two
                    // PlanCard clicks change.
                    val productId = if (annual) "vip_annual" else "vip_monthly"
                    val productName = if (annual) "Fennotro VIP anual" else "Fennotro VIP mensal"
                    // The same product id and name go to both the pix and card actions; only the
                    // payment method differs.
                    PayButtons(
                        catalog = cat, busy = busy,
                        onPix = CheckoutPix(controller, productId, productName),
                        onCard = CheckoutCard(controller, productId, productName)
                    )
                } else if (loadError) {
                    Text(
                        "Não foi possível carregar os planos. Verifique sua internet.",
                        color = mutedText, fontSize = 13.sp
                    )
                } else {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }

            Spacer(Modifier.height(26.dp))
            // Shares the parent's catalog, busy flag and controller; username purchases go through
            // CheckoutMethodSelect, and its messages use this screen's snackbar.
            UsernameSection(
                cat, user, busy,
                onBuy = CheckoutMethodSelect(controller),
                onMessage = { m -> scope.launch { snackbar.showSnackbar(m) } }
            )

            Spacer(Modifier.height(28.dp))
            Text(
                "Pagamento único por período, sem renovação automática. Você escolhe quando renovar.",
                color = mutedText, fontSize = 11.5.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    // Shown only once the catalog has loaded, with neither payment method enabled, for a
    // non-member. The effect is keyed on Unit, so it fires once each time this condition turns
    // true, not on every recomposition.
    if (!hasPayment && cat != null && me?.vip != true) {
        LaunchedEffect(Unit) { snackbar.showSnackbar("Os pagamentos abrem em breve.") }
    }
}

@Composable
private fun StatusPill(text: String, color: Color) {
    // The 999.dp radius is clamped to half the height, which rounds the ends fully whatever the
    // text size.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
}

/**
 * Purely visual selection: the card keeps no state of its own, and the caller flips its flag
 * through onClick. A selected card gets a tinted background and a thicker gold border.
 */
@Composable
private fun PlanCard(
    modifier: Modifier,
    title: String,
    price: String,
    sub: String,
    badge: String?,
    selected: Boolean,
    onClick: () -> Unit
) {
    // clickable comes after clip and border so the ripple follows the rounded shape, and before
    // padding so the padded area is tappable too.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) gold.copy(alpha = 0.10f) else cardBg)
            .border(
                BorderStroke(if (selected) 2.dp else 1.dp,
                    if (selected) gold else Color.White.copy(alpha = 0.08f)),
                RoundedCornerShape(18.dp)
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (badge != null) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        badge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(gold)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        color = Color(0xFF1A1200),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(price, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = mutedText, fontSize = 12.sp)
        }
    }
}

/**
 * Lets the user look up a username and then either claim it directly when it is free of charge or
 * pay for it through onBuy. Typing clears any earlier result, so an action button only shows for a
 * name that was checked as typed.
 */
@Composable
private fun UsernameSection(
    cat: BillingCatalog?,
    user: User?,
    busy: Boolean,
    onBuy: (productId: String, username: String, method: String) -> Unit,
    onMessage: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Raw field text; all lookups and actions use the normalized `clean` value instead.
    var name by remember { mutableStateOf("") }
    var checker by remember { mutableStateOf<UsernameCheck?>(null) }
    var checking by remember { mutableStateOf(false) }
    // Held as a MutableState object rather than delegated so it can be handed to UsernameSetAction
    // and the button's enabled flag reads the same state.
    val taking = remember { mutableStateOf(false) }
    // Trims, strips one leading @, lowercases, then keeps letters, digits, '_' and '.'. Example: "
    // @Ana-Lu " becomes "analu". isLetterOrDigit also accepts non-ASCII letters, so "José" stays
    // "josé".
    val clean = name.trim().removePrefix("@").lowercase()
        .filter { it.isLetterOrDigit() || it == '_' || it == '.' }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(cardBg)
            .padding(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.AlternateEmail, null, tint = gold)
            Spacer(Modifier.width(8.dp))
            Text("@username premium", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Nomes como @ana, @leo ou @jane. Liberados no VIP ou à venda uma única vez.",
            color = mutedText, fontSize = 13.sp, lineHeight = 18.sp
        )
        user?.username?.let {
            Spacer(Modifier.height(4.dp))
            Text("Seu atual: @$it", color = mutedText, fontSize = 12.sp)
        }

        Spacer(Modifier.height(12.dp))
        // Changing the text clears the last result, so "free" or "taken" never shows next to a
        // name that wasn't checked.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; checker = null },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("usuario.unico") },
            prefix = { Text("@", color = mutedText, modifier = Modifier.padding(start = 8.dp)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            shape = RoundedCornerShape(14.dp),
            trailingIcon = {
                TextButton(
                    onClick = {
                        checking = true
                        scope.launch {
                            // A result that arrives after the field was edited is dropped, so it
                            // never shows against the new clean value.
                            try {
                                // `clean` here is the value captured when this click lambda was
                                // built, while `name` in the next line is read when the response
                                // arrives.
                                val result = ApiClient.api.checkUsername(clean)
                                if (name.trim().removePrefix("@").lowercase() == clean) checker = result
                            } catch (e: Exception) {
                                // Network or parse failures show a snackbar through the parent;
                                // the finally block re-enables the button after both success and
                                // failure.
                                onMessage("Erro ao consultar.")
                            } finally { checking = false }
                        }
                    },
                    enabled = clean.length >= 2 && !checking
                ) {
                    // The button is enabled only with at least two cleaned characters and no
                    // lookup in flight, so one button cannot start overlapping requests; while
                    // checking, a spinner replaces "Ver".
                    if (checking) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("Ver")
                }
            }
        )

        // Local copy so the when-branches can smart-cast `c.purchase` to non-null.
        val c = checker
        if (c != null) {
            Spacer(Modifier.height(10.dp))
            // Checks run in order: invalid wins even if available, then taken, then free with no
            // purchase, and any remaining result is a premium name with a price.
            when {
                !c.valid -> Text("Use letras, números, ponto ou _.", color = Color(0xFFF87171), fontSize = 13.sp)
                !c.available -> Text("@$clean já está em uso 😕", color = Color(0xFFF87171), fontSize = 13.sp)
                c.purchase == null -> {
                    Text("@$clean está livre! ✅", color = okGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    // Nome sem custo: reserva direta
                    Button(
                        onClick = {
                            taking.value = true
                            scope.launch { UsernameSetAction(clean, onMessage, taking).execute() }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !taking.value,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = fennotroBlue)
                    ) { Text("Usar @$clean") }
                }
                else -> {
                    // USD prices are used only when the catalog currency is exactly "usd"; any
                    // other currency, or a missing catalog, uses price_brl.
                    val price = if (cat?.currency == "usd") c.purchase.price_usd else c.purchase.price_brl
                    Text("@$clean está livre e é premium ✨",
                        color = gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Seja VIP para usar de graça, ou compre só ele por ${money(price, cat?.currency ?: "brl")} (pagamento único).",
                        color = mutedText, fontSize = 12.5.sp, lineHeight = 17.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    // The username's own product id, the cleaned name and a method string "pix" or
                    // "card" go to onBuy; in VipScreen that is CheckoutMethodSelect on the shared
                    // controller.
                    PayButtons(
                        catalog = cat, busy = busy,
                        onPix = { onBuy(c.purchase.product, clean, "pix") },
                        onCard = { onBuy(c.purchase.product, clean, "card") }
                    )
                }
            }
        }
    }
}
