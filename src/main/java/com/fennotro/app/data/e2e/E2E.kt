package com.fennotro.app.data.e2e

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.fennotro.app.data.SessionStore
import com.fennotro.app.data.api.ApiClient
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * End-to-end encryption of private messages and stories. Each device holds an X25519 key pair
 * and publishes its public key (api/e2e/keys). A message is sealed once with a random content
 * key (AES-GCM) and that key is wrapped for every device of the peer and of the sender.
 *
 * Envelope: "\u0002e2e\u0002" + base64 of {"epk","n","c","k":[{"d","n","w"}]}; the sealed payload
 * is {"t": text, "m": media meta, "fk": franking key}.
 */
object E2E {
    /**
     * Control characters make it unlikely that ordinary text starts this way; isEncrypted checks
     * nothing but this prefix.
     */
    private const val PREFIX = "\u0002e2e\u0002"
    /**
     * HKDF info for every key wrap; changing it leaves every existing envelope unopenable.
     */
    private const val INFO = "fennotro-e2e"

    class Decrypted(val text: String, val media: JsonObject?, val frankKey: String?)

    /** One device that may read a message. */
    class DeviceKey(val deviceId: String, val publicKey: ByteArray)

    private lateinit var prefs: SharedPreferences
    private lateinit var sessionStore: SessionStore
    /**
     * Token the public key was last published under; cleared on logout so the next session
     * publishes again.
     */
    @Volatile private var publishedFor: String? = null
    private val json = "application/json; charset=utf-8".toMediaType()

    /** A client without E2EInterceptor, so the E2E calls never loop through it. */
    val rawClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Must run before any other call: prefs and sessionStore are lateinit and throw if read first.
     */
    fun init(context: Context, store: SessionStore) {
        prefs = context.getSharedPreferences("fennotro_e2e", Context.MODE_PRIVATE)
        sessionStore = store
    }

    /**
     * Without a token the request goes out with no cookie at all.
     */
    fun authed(b: Request.Builder): Request.Builder {
        val token = sessionStore.token ?: return b
        return b.header("Cookie", "sid=$token")
    }

    fun isEncrypted(s: String): Boolean = s.startsWith(PREFIX)

    // ---- this device's keys ---------------------------------------------------------------

    @Synchronized
    private fun deviceId(): String {
        // The first call creates the id and the private key together and commits them at once, so
        // privateKey() always finds "priv". Synchronized so two threads cannot create two ids.
        prefs.getString("device_id", null)?.let { return it }
        val priv = X25519.generatePrivateKey()
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).putString("priv", b64(priv)).commit()
        return id
    }

    /**
     * deviceId() runs first only to make sure the key pair exists.
     */
    private fun privateKey(): ByteArray { deviceId(); return b64d(prefs.getString("priv", null)!!) }

    /** Current key first, then keys restored from a backup: device id -> private key. */
    private fun knownKeys(): Map<String, ByteArray> {
        // The current key goes in first; putIfAbsent keeps a restored entry with the same id from
        // replacing it.
        val out = linkedMapOf(deviceId() to privateKey())
        val old = prefs.getString("old_keys", null) ?: return out
        JsonParser.parseString(old).asJsonObject.entrySet().forEach { (d, k) -> out.putIfAbsent(d, b64d(k.asString)) }
        return out
    }

    /** Publishes this device's public key once per session token. */
    @Synchronized
    fun ensurePublished() {
        val token = sessionStore.token ?: return
        // A failed publish leaves publishedFor unchanged, so the next call tries again.
        if (publishedFor == token) return
        val body = JsonObject().apply {
            addProperty("device_id", deviceId())
            addProperty("public_key", b64(X25519.publicFromPrivate(privateKey())))
        }
        val ok = call(Request.Builder().url(url("api/e2e/keys")).post(body.toString().toRequestBody(json))) != null
        if (ok) publishedFor = token
    }

    // ---- peers ----------------------------------------------------------------------------

    private fun devicesOf(userId: Int): List<DeviceKey> {
        // A failed call reads the same as a peer with no devices.
        val res = call(Request.Builder().url(url("api/e2e/keys/$userId"))) ?: return emptyList()
        return parseDevices(res.getAsJsonArray("devices"))
    }

    /**
     * A missing array gives an empty list; an entry without device_id or public_key throws.
     */
    private fun parseDevices(arr: JsonArray?): List<DeviceKey> =
        arr?.map { it.asJsonObject }?.map { DeviceKey(it["device_id"].asString, b64d(it["public_key"].asString)) }
            ?: emptyList()

    /** Blocking: whether the peer has at least one published device key. */
    fun peerHasKeys(peerId: Int): Boolean {
        ensurePublished()
        return devicesOf(peerId).isNotEmpty()
    }

    /** The devices that may read my story; null when it goes out unencrypted. */
    fun storyAudience(mentionIds: List<Int>): List<DeviceKey>? {
        ensurePublished()
        val body = JsonObject().apply { add("mentions", JsonArray().apply { mentionIds.forEach { add(it) } }) }
        val res = call(Request.Builder().url(url("api/e2e/story-audience")).post(body.toString().toRequestBody(json)))
            ?: return null
        // An empty audience becomes null, so the story is sent unencrypted rather than sealed for
        // nobody.
        return parseDevices(res.getAsJsonArray("devices")).takeIf { it.isNotEmpty() }
    }

    /** Seals for the peer's devices and mine; null when the peer has no keys. */
    fun encrypt(plain: String, myId: Int, peerId: Int, media: JsonObject? = null): String? {
        ensurePublished()
        val peer = devicesOf(peerId)
        // Returns null instead of sealing for my own devices only.
        if (peer.isEmpty()) return null
        val mine = devicesOf(myId)
        // distinctBy drops repeats, e.g. when peerId == myId both lists hold the same devices.
        return sealForDevices(plain, (peer + mine).distinctBy { it.deviceId }, media)
    }

    fun sealForDevices(text: String, peers: List<DeviceKey>, media: JsonObject?): String {
        val payload = JsonObject().apply {
            addProperty("t", text)
            media?.let { add("m", it) }
            // A fresh franking key per message, sealed inside the payload.
            addProperty("fk", b64(E2ECore.randomBytes(32)))
        }
        // One content key for the whole message; each device gets its own wrapped copy below.
        val contentKey = E2ECore.randomBytes(32)
        val nonce = E2ECore.randomBytes(12)
        val ephemeral = X25519.generatePrivateKey()
        val epk = X25519.publicFromPrivate(ephemeral)
        val wrapped = JsonArray()
        for (d in peers) {
            val n = E2ECore.randomBytes(12)
            // Salt is epk + the recipient's public key; decrypt must rebuild it in the same order.
            val kek = wrapKey(X25519.computeSharedSecret(ephemeral, d.publicKey), epk, d.publicKey)
            wrapped.add(JsonObject().apply {
                addProperty("d", d.deviceId)
                addProperty("n", b64(n))
                addProperty("w", b64(E2ECore.seal(contentKey, kek, n)))
            })
        }
        val env = JsonObject().apply {
            addProperty("epk", b64(epk))
            addProperty("n", b64(nonce))
            addProperty("c", b64(E2ECore.seal(payload.toString().toByteArray(), contentKey, nonce)))
            add("k", wrapped)
        }
        return PREFIX + b64(env.toString().toByteArray())
    }

    /** Null when the envelope is not for any key of this device, or does not open. */
    fun decrypt(envelope: String): Decrypted? = try {
        // Any bad base64, JSON, missing field or failed tag lands in the catch and gives null.
        val env = JsonParser.parseString(String(b64d(envelope.removePrefix(PREFIX)))).asJsonObject
        val epk = b64d(env["epk"].asString)
        val keys = knownKeys()
        // Takes the first entry, in envelope order, whose device id this device holds a key for.
        val entry = env.getAsJsonArray("k").map { it.asJsonObject }.firstOrNull { keys.containsKey(it["d"].asString) }
        if (entry == null) null else {
            val priv = keys.getValue(entry["d"].asString)
            // The recipient public key is derived from the private key so it matches the salt used
            // at sealing.
            val kek = wrapKey(X25519.computeSharedSecret(priv, epk), epk, X25519.publicFromPrivate(priv))
            val contentKey = E2ECore.open(b64d(entry["w"].asString), kek, b64d(entry["n"].asString))
            val payload = JsonParser.parseString(String(E2ECore.open(b64d(env["c"].asString), contentKey, b64d(env["n"].asString)))).asJsonObject
            // A missing "t" reads as an empty string; "m" and "fk" stay null.
            Decrypted(payload["t"]?.asString ?: "", payload.getAsJsonObject("m"), payload["fk"]?.asString)
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Salt is 32 + 32 = 64 bytes; the output is 32 bytes, an AES-256 key.
     */
    private fun wrapKey(shared: ByteArray, epk: ByteArray, recipient: ByteArray): ByteArray =
        Hkdf.computeHkdf("HMACSHA256", shared, epk + recipient, INFO.toByteArray(), 32)

    // ---- backup -----------------------------------------------------------------------------

    fun hasBackupHere(): Boolean = prefs.getBoolean("backup_here", false)

    /** Blocking: whether the server holds a backup of my keys. */
    fun hasBackupOnServer(): Boolean = call(Request.Builder().url(url("api/e2e/backup"))) != null

    /** Seals every key this device knows under [password] and stores it on the server. */
    fun createBackup(password: String): Boolean {
        // Includes restored old keys, so a backup made after a restore carries them forward.
        val keys = JsonObject().apply { knownKeys().forEach { (d, k) -> addProperty(d, b64(k)) } }
        // Fresh salt and nonce for every backup.
        val salt = E2ECore.randomBytes(16)
        val nonce = E2ECore.randomBytes(12)
        val blob = JsonObject().apply {
            addProperty("s", b64(salt))
            addProperty("n", b64(nonce))
            addProperty("c", b64(E2ECore.seal(keys.toString().toByteArray(), passwordKey(password, salt), nonce)))
        }
        val body = JsonObject().apply { addProperty("blob", blob.toString()) }
        val ok = call(Request.Builder().url(url("api/e2e/backup")).put(body.toString().toRequestBody(json))) != null
        // backup_here is set only once the server has accepted the blob.
        if (ok) prefs.edit().putBoolean("backup_here", true).apply()
        return ok
    }

    /** Opens the server's backup with [password]; its keys then read the older messages. */
    fun restoreBackup(password: String): Boolean {
        // No backup, a failed call and a wrong password all return false.
        val res = call(Request.Builder().url(url("api/e2e/backup"))) ?: return false
        return try {
            val blob = JsonParser.parseString(res["blob"].asString).asJsonObject
            val key = passwordKey(password, b64d(blob["s"].asString))
            val keys = JsonParser.parseString(String(E2ECore.open(b64d(blob["c"].asString), key, b64d(blob["n"].asString)))).asJsonObject
            val old = prefs.getString("old_keys", null)?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
            // The current device's id is skipped so its key is never replaced; other ids overwrite
            // any older entry with the same id.
            keys.entrySet().forEach { (d, k) -> if (d != deviceId()) old.add(d, k) }
            prefs.edit().putString("old_keys", old.toString()).putBoolean("backup_here", true).apply()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 60,000 rounds and a 256-bit key; changing either leaves existing backups unopenable.
     */
    private fun passwordKey(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 60_000, 256)).encoded

    /** Blocking: revokes this device's key and forgets every local key. */
    fun resetOnLogout() {
        // The revoke runs only when a device id exists; its result is ignored, and local keys are
        // cleared either way.
        prefs.getString("device_id", null)?.let { id ->
            call(Request.Builder().url(url("api/e2e/keys/$id")).delete())
        }
        publishedFor = null
        // Drops the id, key, old keys and backup_here; the next deviceId() creates a new key pair.
        prefs.edit().clear().commit()
    }

    // ---- plumbing ---------------------------------------------------------------------------

    private fun url(path: String) = ApiClient.serverUrl("https://app.example/$path")

    /** The JSON body of a successful call, or null. */
    private fun call(b: Request.Builder): JsonObject? = try {
        // A non-success status, or a body that is not a JSON object, gives null.
        rawClient.newCall(authed(b).build()).execute().use { resp ->
            if (!resp.isSuccessful) null else JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
        }
    } catch (_: Exception) {
        null
    }

    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)

    /**
     * DEFAULT decoding also reads the NO_WRAP output of b64.
     */
    private fun b64d(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)
}
