/*
 * Toggles the marketing e-mail preference optimistically: the shared state flips at once, then a
 * coroutine on the given scope sends the change and stores the server's answer.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.EmailPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmailNewsToggle(private val backupScope: CoroutineScope,
                              private val emailNews: MutableState<Boolean?>
) : (Boolean) -> Unit {
        override fun invoke(enabled: Boolean) {
            // Kept so that a failed request can restore it; it may be null if the preference never
            // loaded.
            val before = emailNews.value
            emailNews.value = enabled //otimista, troca na hora
            backupScope.launch {
                emailNews.value = try {
                    ApiClient.api.setEmailPrefs(
                        EmailPrefs(marketing = enabled)
                    ).marketing
                } catch (e: Exception) {
                    before //volta se a chamada falhou
                }
            }
        }
}
