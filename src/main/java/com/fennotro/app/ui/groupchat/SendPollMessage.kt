/*
 * Sends a poll to a group as an ordinary text message and merges the server's returned copy into
 * the local message list. The question and options are packed into one string and posted through
 * the shared API client. The returned message is appended unless one with the same id is already
 * in the list. It must run inside a coroutine.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.GroupMessage

// Encode poll data in group message content
// \x02poll\x02{question}\x02{opt1}\x02{opt2}...
internal class SendPollMessage(
    val question: String,
    val options: List<String>,
    val groupId: Int,
    val messagesState: MutableState<List<GroupMessage>>
) {
suspend operator fun invoke() {
                                    // Any exception from the send or from the response is caught
                                    // and dropped, so a failed send leaves the list unchanged.
                                    try {
                                        val separator = "\u0002"
                                        // With question Best day? and options Mon and Tue, the
                                        // result is the separator, then poll, separator, Best
                                        // day?, separator, Mon, separator and Tue.
                                        val encoded = "${separator}poll${separator}${question}${separator}${options.joinToString(separator)}"
                                        val response = ApiClient.api.sendGroupMessage(groupId, SendMessageRequest(content = encoded))
                                        // A null message in the response leaves the list as it is.
                                        response.message?.let { msg ->
                                            val current = messagesState.value
                                            if (current.none { it.id == msg.id }) {
                                                // append only if not already present
                                                messagesState.value = current + msg
                                            }
                                        }
                                    } catch (_: Exception) { }
                                }
}
