/*
 * Thin full-width bar that shows page load progress read from progressState; it is an
 * AnimatedVisibilityScope extension, so it can only be called inside AnimatedVisibility content.
 */
package com.fennotro.app.ui.browser

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fennotro.app.ui.theme.fennotroSky

/** Mostra o progresso da página como uma barra fina. */
@Composable
internal fun AnimatedVisibilityScope.ProgressIndicatorContent(
    progressState: MutableIntState,
) {
    // Dividing by 100 turns a percentage into the 0..1 fraction the bar expects, so 45 draws as
    // 0.45; the lambda is read when the bar draws, and the transparent track leaves only the
    // filled part visible.
    LinearProgressIndicator(
        progress = { BrowserActivity.getProgress(progressState) / 100f },
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp),
        color = fennotroSky,
        trackColor = Color.Transparent,
    )
}
