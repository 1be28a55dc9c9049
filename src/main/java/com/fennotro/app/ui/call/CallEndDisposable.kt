/*
 * Runs when the call's Compose effect is disposed: it ends the call locally and tells the peer
 * once, then always releases the media and stops the call service.
 */
package com.fennotro.app.ui.call

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.fennotro.app.CallService
import com.fennotro.app.MainApp
import org.webrtc.EglBase

// Desligar a chamada: marca encerrada, avisa o peer, libera midia e para o servico.
internal class CallEndDisposable(
    private val myCallId: String,
    private val media: CallMedia,
    private val eglBase: EglBase,
    private val context: Context,
    private val endedState: MutableState<Boolean>,
    private val myId: Int,
    private val peerId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // If the ended flag was already set, for example after a received call-end, the id record
        // and the call-end signal are skipped.
        if (!isEnded(endedState)) {
            setEnded(endedState, true)
            MainApp.endedCallIds.add(myCallId)
            try { sendSignal(myId, peerId, myCallId, "call-end") } catch (_: Exception) {}
        }
        media.release(eglBase)
        CallService.stop(context)
    }
}
