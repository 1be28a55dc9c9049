/*
 * Shows an external link either straight in an embedded WebView or first behind a warning screen,
 * depending on a boolean extra in the launching intent. onCreate reads the URL and that flag, and
 * a Compose flag `allowed` swaps LeaveScreen for BrowserScreen once the user chooses to open the
 * link. LeaveScreen asks a remote check for a verdict, waiting at most five seconds, and otherwise
 * uses localCheck; the verdict level then picks the icon, the card and which button is the primary
 * one. BrowserScreen keeps title, URL, progress, back and menu state in Compose holders that are
 * passed to the WebView clients and menu actions, while the WebView itself sits in an activity
 * field so onDestroy, the back handler and openExternalScheme can reach it. Untrusted first loads
 * and every hand-off to the phone's browser are wrapped by viaFennotro.
 */
package com.fennotro.app.ui.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import com.fennotro.app.MainApp
import com.fennotro.app.R
import com.fennotro.app.data.api.LinkCheckResponse
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.ui.theme.fennotroDark
import com.fennotro.app.ui.theme.fennotroSky
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

/**
 * In-app browser for external links, with a safety screen for untrusted ones.
 */
class BrowserActivity : ComponentActivity() {

    /**
     * Assigned by the AndroidView factory in BrowserScreen and set back to null in onDestroy. It
     * is null until the browser screen has been composed, so each use in this class goes through a
     * safe call or a null check.
     */
    internal var webView: WebView? = null
    /**
     * Pending answer for a page's file request. fileChooser's result handler delivers to it and
     * then clears it; if it is null when a result arrives, the result is dropped.
     */
    internal var fileCallback: ValueCallback<Array<Uri>>? = null

    // Launcher used to pick a file when a page requests a file upload
    // (e.g. <input type="file"> inside an external site).
    internal val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        )
        // parseResult turns the result code and data into the Uri array, which is null when the
        // picker was cancelled. Clearing the field afterwards means a later result is never
        // delivered to a callback that has already been answered.
        fileCallback = null
    }

    /**
     * Intent keys plus thin helpers that write straight into the Compose holders they are given;
     * each write recomposes whatever reads that holder.
     */
    companion object {
        /**
         * Key for the link to show; onCreate finishes at once when it is missing or blank.
         */
        const val EXTRA_URL = "url"
        /** When true, the link is loaded directly instead of through the /go redirector. */
        const val EXTRA_TRUSTED = "trusted"

        /**
         * No clamping happens here. BrowserScreen shows its bar only for values in 1..99, so 0,
         * 100 and anything outside that range hide it.
         */
        internal fun setProgress(state: MutableIntState, value: Int) { state.intValue = value }
        internal fun getProgress(state: MutableIntState): Int = state.intValue
        internal fun setTitle(state: MutableState<String>, value: String) { state.value = value }
        internal fun setCurrentUrl(state: MutableState<String>, value: String) { state.value = value }
        internal fun setCanGoBack(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        internal fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        internal fun setShowReport(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    }

    /**
     * Both bar styles are dark over a transparent scrim, so the system icons are drawn light over
     * the app's dark screens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw behind the system bars; each screen pads itself with systemBarsPadding.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL)
        // finish() does not stop onCreate by itself; the return keeps setContent from running for
        // an activity that has no URL.
        if (url.isNullOrBlank()) { finish(); return }
        // A missing extra reads as false, so a link goes through the safety screen unless the
        // caller opts out explicitly.
        val trusted = intent.getBooleanExtra(EXTRA_TRUSTED, false)

        // Keeps the first word of the display name for the greeting. For example, "  Alex Smith "
        // is trimmed to "Alex Smith" and cut to "Alex". A name with no space is kept whole. It
        // becomes null when there is no user, no name, or only whitespace, and LeaveScreen then
        // uses the greeting without a name.
        val firstName = (application as MainApp).sessionStore.user
            ?.display_name?.trim()?.substringBefore(' ')?.takeIf { it.isNotBlank() }

        setContent {
            // Trusted links skip the safety screen. Otherwise the flag turns true only through
            // onOpen and is never set back, so the swap to BrowserScreen is one way.
            var allowed by remember { mutableStateOf(trusted) }
            if (allowed) {
                // trusted is passed on as well: a link the user opened from the safety screen
                // still has trusted false, so its first load is wrapped by viaFennotro.
                BrowserScreen(startUrl = url, trusted = trusted)
            } else {
                // onClose finishes the whole activity, and onReport does not close the screen, so
                // the user can report a link and then still decide.
                LeaveScreen(
                    url = url,
                    firstName = firstName,
                    onOpen = { allowed = true },
                    onClose = { finish() },
                    onReport = { reason -> report(url, reason) },
                )
            }
        }
    }

    override fun onDestroy() {
        // Loading is stopped before destroy. The field is then nulled so openExternalScheme's
        // fallback and the back handler find no WebView to use.
        webView?.apply { stopLoading(); destroy() }
        webView = null
        super.onDestroy()
    }

    // ---- Safety screen ---------------------------------------------------

    private fun report(url: String, reason: String) {
        // Runs on the IO dispatcher in a new scope, so the dialog has already closed and nothing
        // here waits for the report to finish; reportLink gets the activity as its context.
        CoroutineScope(Dispatchers.IO).launch { reportLink(url, reason, this@BrowserActivity) }
    }

    /** Wraps a link in the /go redirector unless it already points at the app's own domain. */
    private fun viaFennotro(url: String): String {
        // Lowercasing with Locale.ROOT keeps the host comparison independent of the device
        // language. A URL with no host becomes an empty string, which never matches, so it is
        // wrapped.
        val host = Uri.parse(url).host?.lowercase(Locale.ROOT).orEmpty()
        return if (host == "linkora.example" || host.endsWith(".linkora.example")) url
        else "https://linkora.example/go?url=${Uri.encode(url)}"
    }

    /** Open a link in the phone's own browser (routed via the redirector). */
    internal fun openInPhoneBrowser(url: String) {
        // If no installed app accepts a browsable VIEW intent, startActivity throws; the catch
        // turns that into a short toast instead of a crash.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, viaFennotro(url).toUri())
                    .addCategory(Intent.CATEGORY_BROWSABLE)
            )
        } catch (e: Exception) {
            Toast.makeText(this, "Nenhum navegador encontrado no celular.", Toast.LENGTH_SHORT).show()
        }
    }

    /** Open `intent:` / custom-scheme URLs in another app, falling back to `browser_fallback_url`. */
    internal fun openExternalScheme(url: String): Boolean {
        // parseUri throws on a malformed intent: URL, and the outer catch absorbs that. The
        // function returns true on every path, so callers get the same answer whether or not
        // anything was opened.
        return try {
            val intent = if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    // Dropping the component and selector that the page supplied makes the intent
                    // resolve like an ordinary browsable link instead of naming a specific target.
                    component = null; selector = null
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
            } else {
                Intent(Intent.ACTION_VIEW, url.toUri()).addCategory(Intent.CATEGORY_BROWSABLE)
            }
            try { startActivity(intent) } catch (e: Exception) {
                // Used only when no app takes the intent. A fallback starting with "http" (which
                // also covers https) is loaded in this WebView; anything else, or a null WebView,
                // means nothing happens.
                val fb = intent.getStringExtra("browser_fallback_url")
                if (fb != null && fb.startsWith("http")) webView?.loadUrl(fb)
            }
            true
        } catch (e: Exception) { true }
    }

    /**
     * Safety screen shown before an untrusted link: it shows the domain and the full URL, runs the
     * check once per URL, and lets the user cancel, open or report.
     */
    @Composable
    private fun LeaveScreen(
        url: String,
        firstName: String?,
        onOpen: () -> Unit,
        onClose: () -> Unit,
        onReport: (String) -> Unit,
    ) {
        // Keyed on url, so the string is parsed again only if the link changes.
        val uri = remember(url) { url.toUri() }
        val domain = uri.host?.removePrefix("www.") ?: url

        // null means the check is still running: the spinner shows and the Open button is
        // disabled.
        var verdict by remember { mutableStateOf<LinkCheckResponse?>(null) }
        var showReport by remember { mutableStateOf(false) }

        // Keyed on url, so the check runs once per link and is cancelled if the screen leaves
        // composition.
        LaunchedEffect(url) {
            // Remote risk check first, with a 5 s timeout; otherwise fall back to the
            // local HTTPS / structural check.
            val remoteVerdict = withTimeoutOrNull(5000) { checkLinkOnline(url) }
            // A remote reply with ok false is treated like a timeout. Either way a verdict is
            // always set afterwards, because localCheck cannot return null.
            verdict = if (remoteVerdict != null && remoteVerdict.ok) remoteVerdict else localCheck(uri)
        }

        // System back acts as Cancel and finishes the activity; it never opens the page.
        BackHandler(onBack = onClose)

        Column(Modifier.fillMaxSize().systemBarsPadding(), horizontalAlignment = Alignment.Start) {
            // Top bar — back button on the left and the report action on the right.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back), tint = Color.White)
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { showReport = true }) {
                    Icon(Icons.Filled.Flag, null, tint = Danger, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.browser_report), color = Danger, fontSize = 13.sp)
                }
            }

            // Centered content
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val level = verdict?.level
                val danger = level == "danger"
                val warn = level == "warn"
                // Only "danger" and "warn" get their own accent. null, "safe" and any unknown
                // level use the sky colour.
                val accent = when { danger -> Danger; warn -> Amber; else -> fennotroSky }

                // While checking (level null) or for "safe", the circle shows the three-colour
                // gradient. For "warn" and "danger" it fades the accent. An unknown level also
                // takes the accent branch, but with the sky accent, so it gets a single-colour sky
                // fade.
                Box(
                    Modifier.size(88.dp).clip(CircleShape).background(
                        Brush.linearGradient(
                            if (level != null && level != "safe") listOf(accent.copy(alpha = 0.95f), accent.copy(alpha = 0.7f))
                            else listOf(fennotroSky, fennotroBlue, Color(0xFF6366F1))
                        )
                    ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        when { danger -> Icons.Filled.GppBad; warn -> Icons.Filled.Warning; else -> Icons.Filled.Link },
                        null, tint = Color.White, modifier = Modifier.size(40.dp)
                    )
                }

                Spacer(Modifier.height(22.dp))
                Text(
                    domain,
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                Text(url, color = Muted, fontSize = 12.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)

                Spacer(Modifier.height(20.dp))
                // The sentence below starts after its first letter, so this prefix supplies it.
                // With "Alex" the text starts "Alex, você"; without a name it starts "Você".
                val who = if (firstName != null) "$firstName, v" else "V"
                Text(
                    "${who}ocê está saindo do Linkora e acessando um link externo.",
                    color = Color.White.copy(alpha = 0.92f), fontSize = 16.sp,
                    textAlign = TextAlign.Center, lineHeight = 23.sp,
                )

                Spacer(Modifier.height(22.dp))
                // Copied into a local val so the null check smart-casts; a delegated state
                // property can't be smart-cast.
                val v = verdict
                if (v == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = fennotroSky, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Verificando a segurança do link…", color = Muted, fontSize = 13.sp)
                    }
                } else {
                    VerdictCard(v)
                }
            }

            // Bottom actions
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // For danger, Cancel becomes the filled primary button and opening shrinks to a
                // red text button. Every other verdict keeps Open as the primary button.
                val danger = verdict?.level == "danger"
                val warn = verdict?.level == "warn"
                if (danger) {
                    Button(
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = fennotroBlue),
                        shape = RoundedCornerShape(14.dp)
                    ) { Text(stringResource(R.string.browser_cancel), fontWeight = FontWeight.SemiBold) }
                    TextButton(onClick = onOpen) {
                        Text(stringResource(R.string.browser_open_anyway), color = Danger, fontSize = 13.sp)
                    }
                } else {
                    // Disabled until a verdict exists, which takes at most about five seconds plus
                    // the local check; Cancel and back work throughout.
                    Button(
                        onClick = onOpen,
                        enabled = verdict != null,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (warn) Amber else fennotroBlue,
                            contentColor = if (warn) Color(0xFF1F1300) else Color.White,
                        ),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(
                            if (warn) stringResource(R.string.browser_open_warn) else stringResource(R.string.browser_open),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    TextButton(onClick = onClose) {
                        Text(stringResource(R.string.browser_cancel), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                    }
                }
            }
        }

        // Composed outside the Column so it overlays the screen. Sending hides the dialog before
        // onReport runs.
        if (showReport) {
            ReportDialog(
                onDismiss = { showReport = false },
                onSend = { reason -> showReport = false; onReport(reason) },
            )
        }
    }

    /** On-device fallback when the remote check fails or times out. Only looks at the
     *  scheme and the shape of the host. */
    private fun localCheck(uri: Uri): LinkCheckResponse {
        val reasons = mutableListOf<String>()
        val host = (uri.host ?: "")
        if (uri.scheme == "http") reasons += "O site não usa conexão segura (https). Não digite senhas nem dados pessoais."
        // Checks only the IPv4 shape (four groups of 1–3 digits), not the value range. IPv6 hosts
        // don't match.
        if (host.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))) reasons += "O endereço é um número de IP, não um site com nome conhecido."
        // Any dot-separated label with the punycode prefix counts, not only the first one.
        if (host.split('.').any { it.startsWith("xn--") }) reasons += "O endereço usa letras disfarçadas para parecer outro site."
        if (uri.userInfo != null) reasons += "O link esconde o endereço real (usa \"@\" antes do site)."

        val level = when {
            // A user-info part such as "x@" before the host is enough for danger on its own, even
            // with just one reason.
            reasons.size >= 2 || uri.userInfo != null -> "danger"
            reasons.isNotEmpty() -> "warn"
            else -> "safe"
        }
        return LinkCheckResponse(true, level, reasons, host, uri.scheme == "https")
    }

    @Composable
    private fun VerdictCard(v: LinkCheckResponse) {
        // Any level other than "danger" or "warn", unknown ones included, gets the compact
        // no-problems row and returns early.
        val (color, title) = when (v.level) {
            "danger" -> Danger to "Link perigoso"
            "warn" -> Amber to "Atenção antes de abrir"
            else -> Safe to null
        }
        if (title == null) {
            Row(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Safe.copy(alpha = 0.10f))
                    .border(1.dp, Safe.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.VerifiedUser, null, tint = Safe, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    "Não encontramos problemas conhecidos neste link.",
                    color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp
                )
            }
            return
        }

        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(color.copy(alpha = 0.10f))
                .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(16.dp))
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (v.level == "danger") Icons.Filled.GppBad else Icons.Filled.Warning,
                    null, tint = color, modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            // reasons may be null; the card then shows only its title (and the advice line for
            // danger).
            for (r in v.reasons.orEmpty()) {
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("•", color = color, fontSize = 14.sp, modifier = Modifier.padding(end = 8.dp))
                    Text(r, color = Color.White.copy(alpha = 0.88f), fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            // Extra advice is added only for danger; warn stops after its reasons.
            if (v.level == "danger") {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Recomendamos não abrir nem digitar senhas, códigos ou dados de pagamento.",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 17.sp
                )
            }
        }
    }

    @Composable
    private fun ReportDialog(onDismiss: () -> Unit, onSend: (String) -> Unit) {
        // A fixed list of labels. The chosen label text itself is what onSend passes on and what
        // report() forwards.
        val options = listOf(
            "Golpe ou phishing", "Vírus ou app malicioso", "Spam",
            "Conteúdo impróprio", "Outro"
        )
        // Not keyed: the dialog leaves composition when hidden, so it starts on the first option
        // each time it is opened.
        var selected by remember { mutableStateOf(options[0]) }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Denunciar link", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    options.forEach { opt ->
                        Row(
                            Modifier.fillMaxWidth().clickable { selected = opt },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = selected == opt, onClick = { selected = opt })
                            Text(opt)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { onSend(selected) }) { ReportSendLabel() } },
            dismissButton = { TextButton(onClick = onDismiss) { ReportCancelLabel() } },
            containerColor = Surface1
        )
    }

    // ---- In-app browser ---------------------------------------------------

    @Composable
    private fun BrowserScreen(startUrl: String, trusted: Boolean) {
        // Kept as holders rather than only delegates because the WebView clients and menu actions
        // receive them and write into them; the `by` reads below are what make this composable
        // recompose on those writes.
        val title = remember { mutableStateOf("") }
        val pageTitle by title
        // Tracks the URL currently loaded so the top bar reflects in-page navigation.
        val currentUrlState = remember { mutableStateOf(startUrl) }
        val currentUrl by currentUrlState
        val progressState = remember { mutableIntStateOf(0) }
        val progress by progressState
        val canGoBack = remember { mutableStateOf(false) }
        val menuOpen = remember { mutableStateOf(false) }
        val showReport = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        // The address shown to the user: a /go redirector link shows its target instead.
        val displayUri = remember(currentUrl) {
            val u = currentUrl.toUri()
            val h = u.host
            if (h != null && (h == "linkora.example" || h.endsWith(".linkora.example")) && u.path == "/go")
                u.getQueryParameter("url")?.toUri() ?: u
            else u
        }
        val host = displayUri.host?.removePrefix("www.") ?: ""
        // Taken from the displayed target, not the redirector, so an http target reads as not
        // secure even while the https redirector page is loading.
        val isHttps = displayUri.scheme == "https"

        // Walks back through the WebView history first and finishes only when there is none or no
        // WebView exists yet.
        BackHandler {
            val wv = webView
            if (wv != null && wv.canGoBack()) wv.goBack() else finish()
        }

        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding() // keep page inputs above the keyboard
        ) {
            // Top bar
            Row(
                Modifier.fillMaxWidth().background(fennotroDark).padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The toolbar arrow finishes straight away, unlike system back, which steps
                // through page history first.
                IconButton(onClick = { finish() }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back), tint = Color.White)
                }
                Column(
                    Modifier.weight(1f).padding(horizontal = 4.dp),
                ) {
                    // pageTitle stays blank until the chrome client reports a title, so the host
                    // fills in until then.
                    Text(
                        text = pageTitle.ifBlank { host },
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (isHttps) Icons.Filled.Lock else Icons.Filled.LockOpen, null,
                            tint = if (isHttps) Safe else Amber, modifier = Modifier.size(12.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            if (isHttps) host else "Não seguro · $host",
                            color = if (isHttps) Muted else Amber,
                            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Box {
                    // The open and close actions share menuOpen with the DropdownMenu's expanded
                    // flag.
                    IconButton(onClick = OpenMenuAction(menuOpen)) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Mais opções", tint = Color.White)
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = CloseMenuAction(menuOpen),
                        containerColor = Surface1
                    ) {
                        MenuItem(
                            Icons.Filled.Refresh, "Atualizar",
                            onClick = ReloadWebViewAction(this@BrowserActivity, menuOpen)
                        )
                        // The copy, share and open-in-browser actions receive displayUri, the
                        // unwrapped address, rather than the raw currentUrl.
                        MenuItem(
                            Icons.Filled.ContentCopy, "Copiar link",
                            onClick = CopyLinkAction(this@BrowserActivity, displayUri, menuOpen)
                        )
                        MenuItem(
                            Icons.Filled.Share, "Compartilhar",
                            onClick = ShareLinkAction(this@BrowserActivity, displayUri, menuOpen)
                        )
                        MenuItem(
                            Icons.Filled.OpenInBrowser, "Abrir no navegador do celular",
                            onClick = OpenInPhoneBrowserAction(this@BrowserActivity, displayUri, menuOpen)
                        )
                        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                        MenuItem(
                            Icons.Filled.Flag, "Denunciar link", tint = Danger,
                            onClick = OpenReportAction(menuOpen, showReport)
                        )
                    }
                }
            }

            // Shown only strictly between 0 and 100, so the starting 0 and a finished 100 both
            // hide the bar.
            AnimatedVisibility(visible = progress in 1..99) {
                ProgressIndicatorContent(progressState)
            }

            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).also { wv ->
                        webView = wv
                        // Light page background so transparent pages stay readable over the dark theme.
                        wv.setBackgroundColor(android.graphics.Color.WHITE)
                        wv.settings.apply {
                            // File and content URL access are off. With multiple windows disabled,
                            // target=_blank links and window.open load in this same WebView
                            // instead of asking for a new one.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            builtInZoomControls = true
                            displayZoomControls = false
                            mediaPlaybackRequiresUserGesture = true
                            allowFileAccess = false
                            allowContentAccess = false
                            setSupportMultipleWindows(false)
                            // Safe Browsing flags known malware/phishing domains.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = true
                            // The right-hand userAgentString is read before the assignment, so the
                            // marker is appended to the WebView's default agent rather than
                            // replacing it.
                            userAgentString = "$userAgentString Linkora/1.63"
                        }

                        // Third-party cookies are off by default for a WebView on current Android
                        // versions; this turns them on for this instance only.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)

                        // The WebView client writes the loaded URL and back-availability into
                        // these holders, which drive displayUri and the top bar. The chrome client
                        // writes progress and the title.
                        wv.webViewClient = BrowserWebViewClient(this@BrowserActivity, currentUrlState, canGoBack)
                        wv.webChromeClient = BrowserWebChromeClient(progressState, title, this@BrowserActivity)
                        // Downloads are handed off to the phone's browser.
                        wv.setDownloadListener { durl, _, _, _, _ ->
                            Toast.makeText(this@BrowserActivity, "Abrindo no navegador do celular para baixar…", Toast.LENGTH_SHORT).show()
                            // The MIME type, size and other listener details are ignored. The file
                            // URL is simply sent to the phone's browser, which also wraps it in
                            // the redirector.
                            openInPhoneBrowser(durl)
                        }
                        // Untrusted links are loaded through the redirector; trusted ones directly.
                        wv.loadUrl(if (trusted) startUrl else viaFennotro(startUrl))
                    }
                }
            )
        }

        // The send handler gets the scope from rememberCoroutineScope, which is cancelled when
        // BrowserScreen leaves composition. It also gets displayUri, so the report names the
        // target rather than the redirector.
        if (showReport.value) {
            ReportDialog(
                onDismiss = HideReportAction(showReport),
                onSend = ReportReasonHandler(scope, showReport, this@BrowserActivity, displayUri),
            )
        }
    }

    @Composable
    private fun MenuItem(
        icon: ImageVector,
        label: String,
        tint: Color = Color.White,
        onClick: () -> Unit,
    ) {
        // The same tint colours both the label and the icon; only the report item passes Danger
        // instead of the white default.
        DropdownMenuItem(
            text = { Text(label, color = tint) },
            leadingIcon = { Icon(icon, null, tint = tint) },
            onClick = onClick,
        )
    }
}
