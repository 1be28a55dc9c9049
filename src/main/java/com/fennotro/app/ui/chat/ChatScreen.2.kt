package com.fennotro.app.ui.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.fennotro.app.ui.theme.fennotroBlue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Tenta vários formatos de data em ordem; devolve null se nenhum servir. */
private fun parseFlexDate(raw: String?): Date? {
    if (raw.isNullOrBlank()) return null
    val s = raw.trim()
    val pt = Locale("pt", "BR")
    val utc = TimeZone.getTimeZone("UTC")
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" to utc,
        "yyyy-MM-dd'T'HH:mm:ss'Z'" to utc,
        "yyyy-MM-dd'T'HH:mm:ss" to utc,
        "yyyy-MM-dd HH:mm:ss" to utc,
        "yyyy-MM-dd" to null,
    )
    for ((pattern, tz) in patterns) {
        try {
            val fmt = SimpleDateFormat(pattern, pt)
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over into a later date.
            fmt.isLenient = false
            // The date-only pattern keeps the device default zone, so "2024-03-05" means local
            // midnight; the others are read as UTC.
            if (tz != null) fmt.timeZone = tz
            // A null result moves on to the next pattern, as a thrown parse error does; order
            // matters because the earlier, longer patterns are tried before the looser ones.
            return fmt.parse(s) ?: continue
        } catch (_: Exception) {}
    }
    return null
}

/** Swipe para a direita responde a mensagem. */
@Composable
private fun SwipeToReplyMessage(
    onReply: () -> Unit,
    content: @Composable () -> Unit,
) {
    var swipeOffset by remember { mutableStateOf(0f) }
    val haptic = LocalHapticFeedback.current
    val triggerPx = with(LocalDensity.current) { 72.dp.toPx() }
    var swipeTriggered by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(swipeOffset.toInt(), 0) }
            .pointerInput(onReply) {
                // The key on onReply restarts this gesture block when the callback changes, so a
                // stale lambda is never invoked.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (swipeOffset > triggerPx && !swipeTriggered) {
                            swipeTriggered = true
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onReply()
                        }
                        swipeTriggered = false
                        swipeOffset = 0f
                    },
                    onDragCancel = {
                        swipeTriggered = false
                        swipeOffset = 0f
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        swipeOffset = (swipeOffset + dragAmount).coerceIn(0f, triggerPx * 1.5f)
                    },
                )
            },
    ) {
        // Below 8px the icon is hidden, so tiny jitters show nothing.
        if (swipeOffset > 8f) {
            // Icon alpha grows linearly with drag: at 36dp of a 72dp trigger it is 0.5, full from
            // the trigger on.
            val frac = (swipeOffset / triggerPx).coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Reply,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = fennotroBlue.copy(alpha = frac),
                )
            }
        }
        // Content is drawn after the icon, so it sits above it.
        content()
    }
}
