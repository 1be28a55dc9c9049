package com.fennotro.app.ui.browser

import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.MutableState
import android.net.Uri
import com.fennotro.app.util.ErrorReporter
import java.util.Locale

/**
 * WebViewClient principal: decide o que o WebView pode abrir por dentro (navega)
 * e o que sai para outro app do celular. Também reage à morte
 * do processo de renderização.
 */
internal class BrowserWebViewClient(
    private val activity: BrowserActivity,
    private val currentUrlState: MutableState<String>,
    private val canGoBackState: MutableState<Boolean>,
) : WebViewClient() {

    // Páginas normais e esquemas internos ficam dentro do WebView; o resto
    // vai para openExternalScheme.
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Keeps the full URL string so openExternalScheme gets the target intact.
        val target = request.url.toString()
        // The scheme is lowercased with Locale.ROOT so "HTTPS" matches. A null scheme falls into
        // the else branch and goes outside. Returning false lets the WebView load it.
        return when (request.url.scheme?.lowercase(Locale.ROOT)) {
            "http", "https", "blob", "data", "about", "javascript" -> false
            else -> activity.openExternalScheme(target)
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Updated on both start and finish, because redirects can change the URL between them.
        BrowserActivity.setCurrentUrl(currentUrlState, url)
        BrowserActivity.setCanGoBack(canGoBackState, view.canGoBack())
    }

    override fun onPageFinished(view: WebView, url: String) {
        BrowserActivity.setCurrentUrl(currentUrlState, url)
        BrowserActivity.setCanGoBack(canGoBackState, view.canGoBack())
    }

    /**
     * O processo de renderização do WebView pode morrer (memória/crash). Ao receber
     * o evento, o WebView é destruído, o usuário é avisado com um toast curto e a
     * tela é fechada. Retornar true impede que o app caia junto.
     */
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        // didCrash exists only from API 26. On older versions every loss is reported as "memória".
        val crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()
        val reason = if (crashed) "falha" else "memória"
        // A null URL becomes "", whose host is null, so the report carries no host.
        ErrorReporter.report("web", "Navegador interno caiu ($reason)", Uri.parse(view.url ?: "").host)
        // Destrói SÓ o WebView atual e SAI da tela.
        if (activity.webView === view) activity.webView = null
        (view.parent as? ViewGroup)?.removeView(view)
        // The view is detached before destroy, so it is never destroyed while still in a layout.
        view.destroy()
        Toast.makeText(
            activity, "A página parou de responder.", Toast.LENGTH_SHORT,
        ).show()
        activity.finish()
        return true   // evento tratado, processo do app fica vivo
    }
}
