/*
 * Holds the payment pieces the VIP screens share: accent colours, price and server-date
 * formatting, reading the error text of a failed billing call, the Pix and card buttons, and the
 * dialog for a pending order. rememberCheckout keeps one CheckoutController per composition. While
 * the controller holds a pending order, it polls that order every three seconds and shows the Pix
 * QR code and copy-paste code, or a card notice. The order ends when the server reports any status
 * other than pending, or when the user closes the dialog; either way pending is cleared.
 */
package com.fennotro.app.ui.vip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BillingCatalog
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/**
 * This is a fixed accent for the Pix button; unlike the two theme-based colours below, it does not
 * change with the theme.
 */
internal val gold = Color(0xFFFFAA00)
// Cards and their secondary text follow the theme, so the theme's content colour stays readable on them.
internal val cardBg: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh
internal val mutedText: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
internal val okGreen = Color(0xFF22C55E)

/** "brl" 9.9 -> "R$ 9,90", "usd" 1.98 -> "US$ 1.98". */
internal fun money(amount: Double, currency: String): String = when (currency.lowercase()) {
    "brl" -> "R$ " + String.format(Locale("pt", "BR"), "%,.2f", amount)
    "usd" -> "US$ " + String.format(Locale.US, "%,.2f", amount)
    else -> currency.uppercase() + " " + String.format(Locale.US, "%,.2f", amount)
}

/** An ISO date from the server as dd/MM/yyyy, or null. */
internal fun brDate(iso: String?): String? {
    // A string too short to hold a full yyyy-MM-dd part is rejected up front; longer strings are
    // cut to their first ten characters, so any time or zone part is ignored.
    if (iso == null || iso.length < 10) return null
    // A date part that does not parse makes parse throw, which runCatching turns into null.
    return runCatching {
        // Both formats use UTC, so the day read is the day printed, and the device time zone
        // cannot shift it by one.
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        SimpleDateFormat("dd/MM/yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(f.parse(iso.take(10))!!)
    }.getOrNull()
}

/** The non-blank "error" field of an error body. */
internal fun readBillingError(e: HttpException): String? = runCatching {
    // A missing body becomes an empty string, which JSONObject rejects. A body with no "error" or
    // a blank one gives "", which ends as null. The body is consumed here and cannot be read
    // again.
    JSONObject(e.response()?.errorBody()?.string().orEmpty()).optString("error").takeIf { it.isNotBlank() }
}.getOrNull()

/**
 * This only forwards to the controller, with username null unless given.
 */
internal fun startCheckout(checkout: CheckoutController, product: String, method: String, label: String, username: String? = null) =
    checkout.start(product, method, label, username)

/** Pix and card buttons for what the catalog accepts; none when it accepts neither. */
@Composable
internal fun PayButtons(catalog: BillingCatalog?, busy: Boolean, onPix: () -> Unit, onCard: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null catalog counts as accepting neither method, so no button shows; both buttons are
        // disabled while busy.
        if (catalog?.pix == true) {
            Button(
                onClick = onPix, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color(0xFF1A1200))
            ) { Text("Pagar com Pix", fontWeight = FontWeight.Bold) }
        }
        if (catalog?.card == true) {
            OutlinedButton(onClick = onCard, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)) { Text("Pagar com cartão") }
        }
    }
}

/**
 * The checkout of a screen. While an order is pending it shows the Pix QR and code (or waits for
 * the card page) and polls the order; only a "paid" answer from the server runs [onPaid].
 */
@Composable
internal fun rememberCheckout(snackbar: SnackbarHostState, onPaid: suspend () -> Unit): CheckoutController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The controller is created once and kept across recompositions, so later changes to context
    // or snackbar do not reach it.
    val controller = remember { CheckoutController(context, scope, snackbar) }
    // This lets the polling loop call the latest onPaid without restarting the effect when the
    // caller passes a new lambda.
    val paid by rememberUpdatedState(onPaid)
    // With nothing pending, the function returns here, so neither the polling effect nor the
    // dialog is composed, and a running poll leaves composition and is cancelled.
    val p = controller.pending ?: return controller

    // The effect is keyed on the pending order, so a new order restarts polling from scratch.
    LaunchedEffect(p) {
        while (true) {
            // The first check comes three seconds after the order appears, then one every three
            // seconds.
            delay(3000)
            // A failed request counts as still pending, so network errors keep the loop waiting
            // instead of ending the order.
            val status = try { ApiClient.api.getOrder(p.orderId).status } catch (_: Exception) { "pending" }
            if (status == "pending") continue
            // The sheet closes last: closing it ends this effect.
            if (status == "paid") {
                controller.paidLabel = p.label
                // paidLabel is set before onPaid runs, and the loop suspends until onPaid returns.
                paid()
            }
            // Any status string other than "pending" or "paid" gets the generic not-completed
            // message.
            val msg = if (status == "paid") "Pagamento confirmado: ${p.label} ✅" else "Pagamento não concluído."
            // The snackbar is launched on the outer scope because clearing pending next cancels
            // this effect, and showSnackbar suspends until the message goes away.
            scope.launch { snackbar.showSnackbar(msg) }
            controller.pending = null
            break
        }
    }

    // An empty onDismissRequest means a tap outside or a back press leaves the dialog open. Only
    // "Fechar" clears pending, which stops polling without running onPaid.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(p.label) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (p.method == "pix") {
                    // The QR is decoded once per base64 string. Bad base64, or bytes that are not
                    // an image, give null; the QR is then skipped, but the copy code still shows.
                    val qr = remember(p.qrBase64) {
                        p.qrBase64?.let { b -> runCatching { Base64.decode(b, Base64.DEFAULT) }.getOrNull() }
                            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    }
                    if (qr != null) Image(qr.asImageBitmap(), "QR Code Pix", Modifier.size(220.dp))
                    Text("Pague com o app do seu banco: leia o QR Code ou use o Pix copia e cola.",
                        color = mutedText, fontSize = 13.sp)
                    p.qrCode?.let { code ->
                        Text(code, fontSize = 12.sp, maxLines = 3)
                        // Copies the Pix code to the clipboard as plain text labelled "pix".
                        OutlinedButton(onClick = {
                            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cb.setPrimaryClip(ClipData.newPlainText("pix", code))
                        }) { Text("Copiar código Pix") }
                    }
                } else {
                    // For any method other than "pix", payment happens on a separate card page, so
                    // the dialog only waits.
                    Text("Conclua o pagamento na página do cartão.", color = mutedText, fontSize = 13.sp)
                }
                Text("Aguardando a confirmação do pagamento…", fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClick = { controller.pending = null }) { Text("Fechar") } },
    )
    return controller
}
