/*
 * Calls performLogin directly and reads its outcome from the state holders passed in: first
 * against a server that answers 403 with a BANNED error, then against the same address after that
 * server has shut down.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login error mapping of performLogin: a banned account and no connection each get their own message. */
@RunWith(RobolectricTestRunner::class)
class LoginErrorsTest {
    private val error = mutableStateOf<String?>(null)
    private val banned = mutableStateOf(false)
    /**
     * loading starts true, so finding it false afterwards shows that performLogin resets it on a
     * ban.
     */
    private val loading = mutableStateOf(true)

    @After fun tearDown() { System.clearProperty("fennotro.server") }

    private fun logIn() = runBlocking {
        performLogin(mutableStateOf("ana@teste.example"), mutableStateOf("segredo1"), error, banned, loading, {}, {})
    }

    @Test
    fun bannedAccountAndNoConnectionAreToldApart() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"ok":false,"error":"BANNED"}"""))
        server.start()
        System.setProperty("fennotro.server", server.url("/").toString())
        logIn()
        assertTrue(banned.value)
        assertNull(error.value)
        assertFalse(loading.value)
        // The property still points at the stopped server, so the second login cannot connect.
        server.shutdown()

        logIn()
        // error stayed null for the ban and now holds the connection message, so the two cases are
        // kept apart.
        assertEquals("Erro de conexão", error.value)
    }
}
