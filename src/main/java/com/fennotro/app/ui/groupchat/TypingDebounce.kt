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
 * A typing signal goes out at most once per two seconds; keystrokes while the job is live send
 * nothing, so at most one debounce job is live.
 */
override fun invoke() {
    if (typingDebounceJob.value?.isActive == true) return
                                typingDebounceJob.value = scope.launch {
                                    WebSocketManager.sendGroupTyping(groupId)
                                    // This delay keeps the job active for two seconds after the
                                    // send. Nothing after it runs, so the job mainly tracks recent
                                    // typing.
                                    delay(2000)
                                }
}
}
