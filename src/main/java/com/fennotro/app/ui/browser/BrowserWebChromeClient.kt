package com.fennotro.app.ui.browser

import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * WebChromeClient: progresso e título da página, permissões de geolocalização /
 * câmera / microfone sempre NEGADAS, e a escolha de arquivos para upload.
 */
internal class BrowserWebChromeClient(
    private val progressState: MutableIntState,
    private val titleState: MutableState<String>,
    private val activity: BrowserActivity,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        BrowserActivity.setProgress(progressState, newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        // Não usa o título enquanto a página ainda está no link curto /go.
        val onShortHost = (view.url ?: "").contains("linkora.example/go")
        if (!onShortHost) BrowserActivity.setTitle(titleState, title.orEmpty())
    }

    // Geolocalização sempre negada.
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // The third argument, false, stops the decision from being remembered, so each later
        // request is also asked and denied.
        callback?.invoke(origin, false, false)
    }

    // Câmera, microfone e demais recursos pedidos pela página: sempre negados.
    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        request.deny()
    }

    // Seleção de arquivos para upload; um pedido anterior pendente é cancelado.
    override fun onShowFileChooser(
        view: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?,
    ): Boolean {
        // A pending callback must get null first. Otherwise its upload request is never answered
        // and later choosers stop working.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = callback
        return try {
            // Usa o seletor pedido pela página; sem ele, aceita qualquer arquivo.
            val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            // From here the callback stays stored in activity.fileCallback until the result comes
            // back.
            activity.fileChooser.launch(intent)
            true
        } catch (_: Exception) {
            // If the launch fails, the stored callback is cleared. Returning false then tells the
            // WebView no chooser was shown.
            activity.fileCallback = null
            false
        }
    }
}
