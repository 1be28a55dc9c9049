/*
 * Checks on Robolectric that the session store keeps a user and token across store instances and
 * that the message cache holds conversations, trimmed confirmed history and pending messages as
 * separate lists for each conversation. Both tests use the application's own store and cache,
 * reached through the application context, so writes made through one handle are expected to show
 * through another.
 */
package com.fennotro.app.data

import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.data.model.Message
import com.fennotro.app.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionAndCacheTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()

    /**
     * Builds a message whose content repeats its id; only the id and the pending flag vary, so the
     * cache assertions can follow messages by id alone.
     */
    private fun msg(id: Long, pending: Boolean = false) =
        Message(id, 1, null, null, 2, "m$id", null, "2026-01-01 10:00:00", isPending = pending)

    @Test
    fun sessionIsSavedReadBackAndCleared() {
        val store = app.sessionStore
        assertFalse(store.isLoggedIn)
        store.saveUser(User(7, "Ana"))
        assertFalse("a user without a token is logged out", store.isLoggedIn)
        store.saveToken("tok")
        // A second SessionStore on the same context must see the token and user, which shows they
        // are stored outside the first instance.
        val again = SessionStore(app)
        assertTrue(again.isLoggedIn)
        assertEquals("tok", again.token)
        assertEquals("Ana", again.user?.display_name)
        // Clearing through the second instance must also empty the first, so both read the same
        // stored values.
        again.clear()
        assertNull(store.token)
        assertNull(store.user)
    }

    @Test
    fun cacheKeepsConversationsLast200ConfirmedAndPendingApart() {
        val cache = MessageCache.get(app)
        cache.saveConversations(listOf(Conversation(2, "Bia"), Conversation(3, "Caio")))
        cache.removeConversation(2)
        assertEquals(listOf(3), cache.getConversations().map { it.userId })

        // 250 confirmed messages plus one pending one: only the last 200 confirmed stay, so ids 1
        // to 50 drop and id 51 comes first, and the pending message is not kept with them.
        cache.saveMessages(2, (1L..250L).map { msg(it) } + msg(-1, pending = true))
        val kept = cache.getMessages(2)
        assertEquals(200, kept.size)
        assertEquals(51L, kept.first().id)
        assertTrue(kept.none { it.isPending })

        // Adding id -5 twice keeps one copy, and later adds come after earlier ones.
        cache.addPending(2, msg(-5, pending = true))
        cache.addPending(2, msg(-5, pending = true))
        cache.addPending(2, msg(-6, pending = true))
        assertEquals(listOf(-5L, -6L), cache.getPending(2).map { it.id })
        cache.removePending(2, -5)
        assertEquals(listOf(-6L), cache.getPending(2).map { it.id })
        // savePending replaces the whole pending list and keeps only pending entries, so the
        // confirmed id 9 is left out and -6 is gone.
        cache.savePending(2, listOf(msg(9), msg(-7, pending = true)))
        assertEquals(listOf(-7L), cache.getPending(2).map { it.id })

        // clearMessages is expected to empty both the confirmed and the pending lists.
        cache.clearMessages(2)
        assertTrue(cache.getMessages(2).isEmpty())
        assertTrue(cache.getPending(2).isEmpty())
    }
}
