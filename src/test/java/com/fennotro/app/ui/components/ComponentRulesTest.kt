/*
 * Checks the plain helper rules behind the shared components: invite-code extraction, reply
 * snippets, mention queries and mention completion. Each test calls the helpers directly and
 * compares results, with no UI involved.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the shared components rest on: invite links, reply snippets and mention completion. */
@RunWith(RobolectricTestRunner::class)
class ComponentRulesTest {
    @Test fun inviteCodeComesFromTheGroupLinkOnly() {
        assertEquals("Ab_9-x", extractGroupInviteCode("Entra aí: https://fennotro.app/grupos/entrar/Ab_9-x !"))
        // A link without the entrar segment, or a link to another host, yields null.
        assertNull(extractGroupInviteCode("https://fennotro.app/grupos/Ab9 e https://exemplo.com"))
    }

    @Test fun replySnippetIsTheTextOrALabelForTheMedia() {
        assertEquals("olá", replySnippet("olá", "/uploads/pv/1.jpg"))
        assertEquals("📷 Foto", replySnippet(null, "/uploads/pv/1.jpg"))
        assertEquals("🎤 Áudio", replySnippet("", "/uploads/audio/2.m4a"))
        // The media match ignores case and the query string, so ".MP4?t=1" still counts as a
        // video.
        assertEquals("🎬 Vídeo", replySnippet(null, "https://x.com/v/3.MP4?t=1"))
        assertEquals("📄 Documento", replySnippet(null, "/uploads/docs/contrato.pdf"))
        assertEquals("Figurinha", replySnippet(null, "/uploads/sticker/4.png"))
        assertEquals("📊 Pizza?", replySnippet("\u0002poll\u0002Pizza?\u0002Sim\u0002Não", null))
        // With neither text nor media, the snippet is the empty string.
        assertEquals("", replySnippet(null, null))
    }

    @Test fun mentionQueryIsTheWordAfterTheLastAtAndCompletionReplacesIt() {
        val text = mutableStateOf("")
        val queries = mutableListOf<String?>()
        val listener = MentionTextChangeListener({ queries += it }, text)
        listener("oi @jo")
        listener("oi @jo ")
        listener("mail a@b.c")
        // The query is the word after the last @. A trailing space ends the query and reports
        // null, and an @ inside a word, as in an e-mail address, also gives null.
        assertEquals(listOf("jo", null, null), queries)
        text.value = "oi @ana e @jo"
        MentionAutocompleteAction("JoanaLima", { queries += it }, text)()
        // Only the last partial mention "@jo" is replaced; "@ana" is kept, and a space is
        // appended. The query is then reset to null.
        assertEquals("oi @ana e @JoanaLima ", text.value)
        assertNull(queries.last())
    }
}
