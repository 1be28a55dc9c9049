package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient

/** Busca a preferência atual de e-mails de novidades. Falha de rede deixa o valor nulo
 * sem travar a tela. */
internal class EmailNewsFetcher(private val emailNews: MutableState<Boolean?>) : suspend () -> Unit {
        override suspend fun invoke() {
            // Null means unknown, so the toggle can render as undetermined.
            emailNews.value = try {
                ApiClient.api.getEmailPrefs().marketing
            } catch (e: Exception) {
                null
            }
        }
    }
