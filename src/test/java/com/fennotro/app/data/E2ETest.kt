/*
 * Exercises the E2E layer: per-device key publishing and sealed envelopes, media stream
 * encryption, media metadata, and ApiClient's handling of a messages page it cannot read. Tests
 * that need a server use a MockWebServer whose URL goes into fennotro.server, and tearDown shuts
 * it down and clears the property. Keys are kept in the fennotro_e2e shared preferences. The
 * envelope test saves one device's prefs, resets, and later restores them to act as that device
 * again.
 */
package com.fennotro.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.e2e.E2ECore
import com.fennotro.app.data.e2e.E2EMedia
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application context, shared preferences and android.util.Base64.
 */
@RunWith(RobolectricTestRunner::class)
class E2ETest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val server = MockWebServer()
    /**
     * The JSON bodies posted to /api/e2e/keys, in arrival order; publishDevice reads the last one.
     */
    private val published = mutableListOf<JsonObject>()

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("fennotro.server")
    }

    /** This device's published key, as the key server receives it. */
    private fun publishDevice(token: String): E2E.DeviceKey {
        // The token is stored first so the key is published under that session, then the key is
        // taken from what the server received.
        app.sessionStore.saveToken(token)
        E2E.ensurePublished()
        val body = published.last()
        return E2E.DeviceKey(body["device_id"].asString, android.util.Base64.decode(body["public_key"].asString, 0))
    }

    @Test
    fun envelopeOpensOnEveryAddressedDeviceOnly() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Records each key upload and answers ok to every request.
                if (request.path == "/api/e2e/keys") published += JsonParser.parseString(request.body.readUtf8()).asJsonObject
                return MockResponse().setBody("""{"ok":true}""")
            }
        }
        server.start()
        System.setProperty("fennotro.server", server.url("/").toString())
        val prefs = app.getSharedPreferences("fennotro_e2e", Context.MODE_PRIVATE)

        val first = publishDevice("a")
        // A copy of the first device's key prefs, taken before resetOnLogout replaces them.
        val firstKeys = prefs.all.toMap()
        E2E.resetOnLogout()
        val second = publishDevice("b")
        // After the reset a new device id is published, so the two keys stand for separate
        // devices.
        assertNotEquals(first.deviceId, second.deviceId)

        val media = JsonObject().apply { addProperty("kind", "image") }
        // Sealed for both devices, the envelope hides the text, and this device, now the second,
        // opens it.
        val env = E2E.sealForDevices("olá", listOf(first, second), media)
        assertTrue(E2E.isEncrypted(env))
        assertFalse(env.contains("olá"))
        assertEquals("olá", E2E.decrypt(env)?.text)

        val onlyFirst = E2E.sealForDevices("só um", listOf(first), media)
        // Sealed only for the first device, the envelope gives null on the second.
        assertNull("not addressed to this device", E2E.decrypt(onlyFirst))

        // Restoring the saved prefs, whose values are all strings, makes this device the first
        // again, so the same envelope opens with its media JSON and a 44-character frankKey.
        prefs.edit().clear().apply { firstKeys.forEach { (k, v) -> putString(k, v as String) } }.commit()
        val opened = E2E.decrypt(onlyFirst)!!
        assertEquals("só um", opened.text)
        assertEquals("image", opened.media?.get("kind")?.asString)
        assertEquals(44, opened.frankKey?.length)
    }

    @Test
    fun mediaStreamRoundTripKeepsTheHashAndRejectsTampering() {
        // 200,000 bytes in a repeating 0..250 pattern.
        val plain = ByteArray(200_000) { (it % 251).toByte() }
        val key = E2ECore.randomBytes(32)
        val nonce = E2ECore.randomBytes(12)
        val sealed = ByteArrayOutputStream()
        // Encryption returns a hash, and decryption must return the same hash and the original
        // bytes.
        val hash = E2ECore.encryptMediaStream(ByteArrayInputStream(plain), sealed, key, nonce)
        val out = ByteArrayOutputStream()
        assertEquals(hash, E2ECore.decryptMediaStream(ByteArrayInputStream(sealed.toByteArray()), out, key, nonce))
        assertArrayEquals(plain, out.toByteArray())

        // Changing one byte of the sealed stream makes decryption return null instead of output.
        val bad = sealed.toByteArray().also { it[10] = (it[10] + 1).toByte() }
        assertNull(E2ECore.decryptMediaStream(ByteArrayInputStream(bad), ByteArrayOutputStream(), key, nonce))
    }

    @Test
    fun mediaMetaTravelsAsJsonAndIsFoundByItsLocalUrl() {
        // safeName replaces the space and the question mark with underscores.
        val meta = E2EMedia.Meta("abc123", "/media/e2e/abc123.bin", "k", "n", "h", "image/png", "image",
            E2EMedia.safeName("minha foto?.png"), "/media/e2e/t.bin", "tn")
        assertEquals("minha_foto_.png", meta.name)
        // Meta survives toJson and fromJson with equality intact.
        val back = E2EMedia.Meta.fromJson(JsonParser.parseString(meta.toJson().toString()).asJsonObject)
        assertEquals(meta, back)

        // The local URL counts as E2E, but meta() finds it only after register().
        val url = meta.localUrl()
        assertTrue(E2EMedia.isE2E(url))
        assertFalse(E2EMedia.isE2E("https://cdn/x.png"))
        assertNull(E2EMedia.meta(url))
        E2EMedia.register(meta)
        assertEquals(meta, E2EMedia.meta(url))
    }

    @Test
    fun aMessagesPageTheInterceptorCannotReadReachesTheAppAsSent() {
        server.dispatcher = object : Dispatcher() {
            // The messages path answers with a null list; every other path answers ok.
            override fun dispatch(request: RecordedRequest): MockResponse =
                MockResponse().setBody(if (request.path == "/api/pv/7/messages") """{"messages":null}""" else """{"ok":true}""")
        }
        server.start()
        System.setProperty("fennotro.server", server.url("/").toString())
        app.sessionStore.saveToken("c")
        // With that page, getPvMessages returns messages as null instead of failing.
        assertNull(runBlocking { ApiClient.api.getPvMessages(7) }.messages)
    }
}
