/*
 * A Compose disposable result that, on disposal, releases the player held in shared state and does
 * nothing when it is null.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerDisposable(
    private val currentVideoPlayer: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Libera o player de vídeo atual
        readPlayer(currentVideoPlayer)?.release()
    }
}
