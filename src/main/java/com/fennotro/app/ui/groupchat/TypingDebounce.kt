package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.ws.WebSocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Typing indicator debounce
internal class TypingDebounce(
    val scope: CoroutineScope,
    val typingDebounceJob: MutableState<Job?>,
    val groupId: Int
) : () -> Unit {
/**
 * The earlier job is cancelled before the new one is launched, so at most one debounce job is
 * live.
 */
override fun invoke() {
    typingDebounceJob.value?.cancel()
                                typingDebounceJob.value = scope.launch {
                                    WebSocketManager.sendGroupTyping(groupId)
                                    // This delay keeps the job active for two seconds after the
                                    // send. Nothing after it runs, so the job mainly tracks recent
                                    // typing.
                                    delay(2000)
                                }
}
}
