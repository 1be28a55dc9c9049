package com.fennotro.app.data.e2e

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Mídia criptografada de ponta a ponta. O arquivo é codificado *no aparelho*
 * antes de sair pra internet — o servidor só armazena bytes
 * opacos, sem condição de decifrar. A miniatura cifrada vai junto pra
 * pré-visualização. Baixar = decifrar.
 */
object E2EMedia {
    const val SCHEME = "e2e://"
    /**
     * It is lateinit, so any method reaching it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun context(): Context = appContext

    fun isE2E(url: String?) = url != null && url.startsWith(SCHEME)

    /**
     * Each disallowed character becomes "_", and the result is cut to 80 chars, so "my photo.jpg"
     * becomes "my_photo.jpg". Slashes are replaced too, so the name can never add path segments to
     * localUrl. A name made only of spaces becomes underscores, not blank, so only a result with
     * no characters falls back to "arquivo".
     */
    fun safeName(name: String): String =
        name.replace("[^A-Za-z0-9._-]".toRegex(), "_").take(80).ifBlank { "arquivo" }

    data class Meta(
        val id: String,
        val remote: String,
        val key: String,
        val nonce: String,
        val hash: String,
        val mime: String,
        val kind: String,
        val name: String,
        val thumbRemote: String? = null,
        val thumbNonce: String? = null
    ) {
        /**
         * The id is not written; fromJson recomputes it from "url". Thumbnail fields are left out
         * when null.
         */
        fun toJson(): JsonObject = JsonObject().apply {
            addProperty("url", remote)
            addProperty("key", key)
            addProperty("nonce", nonce)
            addProperty("hash", hash)
            addProperty("mime", mime)
            addProperty("kind", kind)
            addProperty("name", name)
            thumbRemote?.let { addProperty("thumb", it) }
            thumbNonce?.let { addProperty("thumbNonce", it) }
        }

        fun localUrl() = "$SCHEME$kind/$id/${name}"

        companion object {
            /**
             * A missing url, key, nonce or hash makes o[...] null, and the resulting exception is
             * caught and turned into null. Mime, kind and name fall back to defaults instead.
             */
            fun fromJson(o: JsonObject): Meta? = try {
                val remote = o["url"].asString
                // The id is the last path segment without its extension: "/m/ab12.bin" gives
                // "ab12", while "/m/.bin" gives a blank id and so null.
                val id = remote.substringAfterLast('/').substringBefore('.')
                if (id.isBlank()) null
                else Meta(
                    id = id,
                    remote = remote,
                    key = o["key"].asString,
                    nonce = o["nonce"].asString,
                    hash = o["hash"].asString,
                    mime = o["mime"]?.asString ?: "application/octet-stream",
                    kind = o["kind"]?.asString ?: "image",
                    name = safeName(o["name"]?.asString ?: "arquivo"),
                    thumbRemote = o["thumb"]?.asString,
                    thumbNonce = o["thumbNonce"]?.asString
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    // ---- registro (id → meta), em memória + disco ---------------------------

    private val memory = ConcurrentHashMap<String, Meta>()
    /**
     * Holds one monitor object per id, created on first download. Entries are never removed.
     */
    private val locks = ConcurrentHashMap<String, Any>()
    /**
     * It is lazy, so the preferences open only on first use, after init has set appContext.
     */
    private val prefs by lazy { appContext.getSharedPreferences("fennotro_e2e_media", Context.MODE_PRIVATE) }

    private fun idOf(url: String): String? =
        url.removePrefix(SCHEME).split('/').getOrNull(1)

    /**
     * put returns the previous value, so only the first registration of an id in this process
     * writes to disk. A later register replaces the memory entry only.
     */
    fun register(meta: Meta) {
        if (memory.put(meta.id, meta) == null) {
            prefs.edit().putString(meta.id, meta.toJson().toString()).apply()
        }
    }

    /**
     * Memory is checked first, then prefs. A parsed hit is cached in memory, and malformed stored
     * JSON yields null.
     */
    fun meta(url: String?): Meta? {
        if (url == null || !isE2E(url)) return null
        val id = idOf(url) ?: return null
        memory[id]?.let { return it }
        val raw = prefs.getString(id, null) ?: return null
        return runCatching { Meta.fromJson(JsonParser.parseString(raw).asJsonObject) }
            .getOrNull()?.also { memory[id] = it }
    }

    // ---- cache local --------------------------------------------------------

    private fun dir(): File =
        File(appContext.cacheDir, "e2e_media").apply { mkdirs() }

    /**
     * "clip.mp4" gives "mp4". A name with no dot, or an extension longer than 5 chars, gives
     * "bin".
     */
    private fun ext(meta: Meta): String {
        val e = meta.name.substringAfterLast('.', "")
        return if (e.length in 1..5) e else "bin"
    }

    private fun cacheFile(meta: Meta) = File(dir(), "${meta.id}.${ext(meta)}")

    private fun thumbFile(meta: Meta) = File(dir(), "${meta.id}_thumb.jpg")

    /** Baixa DIRETO pro cache (nada vai pra Galeria) e decifra em streaming. Retorna o arquivo. */
    fun localFile(url: String): File? {
        val meta = meta(url) ?: return null
        val dest = cacheFile(meta)
        // This fast path skips the lock when an earlier call already produced the file.
        if (dest.exists() && dest.length() > 0) return dest
        // getOrPut on the concurrent map leaves one shared lock object per id, so two downloads of
        // the same id serialize.
        val lock = locks.getOrPut(meta.id) { Any() }
        synchronized(lock) {
            // This re-check covers a thread that finished the file while this one waited on the
            // lock.
            if (dest.exists() && dest.length() > 0) return dest
            // The .part name is fixed per id, which only works because the lock is held.
            val part = File(dir(), "${meta.id}.part")
            try {
                val hash = downloadStream(meta.remote) { input ->
                    BufferedOutputStream(part.outputStream()).use { out ->
                        E2ECore.decryptMediaStream(input, out, b64d(meta.key), b64d(meta.nonce))
                    }
                }
                // The rename happens only when the returned digest equals the stored hash,
                // lowercased. A failed download gives null and never matches.
                if (hash != null && hash == meta.hash.lowercase() && part.renameTo(dest)) return dest
                return null
            } catch (_: Exception) {
                return null
            } finally {
                // This runs on every return. After a successful rename the part file no longer
                // exists, so the delete does nothing.
                part.delete()
            }
        }
    }

    /** Baixa a URL remota e entrega o stream pra [block] (evita carregar tudo na RAM). */
    private fun <T> downloadStream(remote: String, block: (InputStream) -> T?): T? {
        // A relative path is prefixed with the base address and passed through
        // ApiClient.serverUrl.
        val url = if (remote.startsWith("http")) remote
        else com.fennotro.app.data.api.ApiClient.serverUrl("${"https://app.example/".trimEnd('/')}$remote")
        return try {
            // block runs while the response is still open. use closes the stream and the response
            // after block returns, and a non-2xx status returns null.
            E2E.rawClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val stream = resp.body?.byteStream() ?: return null
                stream.use { block(it) }
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Miniatura decifrada (cacheada em disco), ou null. */
    fun localThumb(url: String): File? {
        val meta = meta(url) ?: return null
        // Both fields are required, and thumbNonce is only set when the thumbnail upload
        // succeeded.
        val thumbRemote = meta.thumbRemote ?: return null
        val thumbNonce = meta.thumbNonce ?: return null
        val dest = thumbFile(meta)
        if (dest.exists() && dest.length() > 0) return dest
        val blob = download(thumbRemote) ?: return null
        // The thumbnail uses the media key with its own nonce.
        val plain = runCatching { E2ECore.decryptMedia(blob, b64d(meta.key), b64d(thumbNonce)) }
            .getOrNull() ?: return null
        // Written whole to a temp file, then renamed, so a concurrent reader never sees a partial file.
        val part = tempFile("thumb").apply { writeBytes(plain) }
        // If the rename fails, the temp copy is removed and dest is still returned.
        if (!part.renameTo(dest)) part.delete()
        return dest
    }

    // ---- rede ---------------------------------------------------------------

    private fun download(remote: String): ByteArray? {
        // Reads the whole body into memory, and is used only for thumbnails.
        val url = if (remote.startsWith("http")) remote
        else com.fennotro.app.data.api.ApiClient.serverUrl("${"https://app.example/".trimEnd('/')}$remote")
        return try {
            E2E.rawClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) null else resp.body?.bytes()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Checa a imagem antes do envio (content safety). */
    data class CheckResult(val allowed: Boolean, val message: String?, val suspended: Boolean)

    fun check(imageBytes: ByteArray, kind: String): CheckResult {
        /**
         * Empty input is allowed without any request.
         */
        if (imageBytes.isEmpty()) return CheckResult(true, null, false)
        return try {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("kind", kind)
                .addFormDataPart("file", "check.jpg", imageBytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
                .build()
            E2E.rawClient.newCall(
                E2E.authed(Request.Builder().url(com.fennotro.app.data.api.ApiClient.serverUrl("https://app.example/api/e2e/check")).post(body)).build()
            ).execute().use { resp ->
                val json = JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
                // Missing fields default to allowed and not suspended. The message comes from
                // "message", else "error".
                CheckResult(
                    allowed = json["allowed"]?.asBoolean ?: true,
                    message = (json["message"] ?: json["error"])?.asString,
                    suspended = json["suspended"]?.asBoolean ?: false
                )
            }
        } catch (_: Exception) {
            // qualquer falha não bloqueia o envio
            CheckResult(true, null, false)
        }
    }

    /** Arquivo temporário gerenciado pelo cache do E2E. */
    fun tempFile(prefix: String): File = File.createTempFile(prefix, ".tmp", dir())

    /**
     * Codifica e envia um ARQUIVO em streaming (sem carregar na RAM) — vídeo,
     * gravação, documento. [source] é apagado ao final.
     */
    fun encryptAndUpload(
        source: File,
        mime: String,
        kind: String,
        name: String,
        thumb: ByteArray? = null,
        uploadKind: String = kind
    ): Meta? {
        // The 32-byte key and 12-byte nonce seal the main file. Each thumbnail reuses the key with
        // a new nonce.
        val key = E2ECore.randomBytes(32)
        val nonce = E2ECore.randomBytes(12)
        val encrypted = tempFile("seal")
        try {
            // The value returned by the streaming encryption is stored as the hash that localFile
            // later checks.
            val hash = source.inputStream().buffered().use { input ->
                encrypted.outputStream().buffered().use { out ->
                    E2ECore.encryptMediaStream(input, out, key, nonce)
                }
            }
            // If the upload fails this returns null, and finally still deletes both files.
            val remote = upload(encrypted.asRequestBody("application/octet-stream".toMediaTypeOrNull()), uploadKind)
                ?: return null
            var thumbRemote: String? = null
            var thumbNonce: String? = null
            if (thumb != null && thumb.isNotEmpty()) {
                val tn = E2ECore.randomBytes(12)
                thumbRemote = upload(
                    E2ECore.encryptMedia(thumb, key, tn).toRequestBody("application/octet-stream".toMediaTypeOrNull()),
                    "thumb"
                )
                // A failed thumbnail upload leaves both thumb fields null but does not fail the
                // media upload.
                if (thumbRemote != null) thumbNonce = b64(tn)
            }
            // The id is derived the same way as in Meta.fromJson, so records made here and records
            // parsed from JSON share ids.
            val id = remote.substringAfterLast('/').substringBefore('.')
            val meta = Meta(id, remote, b64(key), b64(nonce), hash, mime, kind, safeName(name), thumbRemote, thumbNonce)
            register(meta)
            // já está no disco: move pro cache em vez de decifrar de novo
            val dest = cacheFile(meta)
            // Moving the plaintext into the cache lets localFile take its fast path. If the rename
            // fails, a copy is tried. Afterwards, finally deletes source either way.
            if (!source.renameTo(dest)) runCatching { source.copyTo(dest, overwrite = true) }
            if (thumb != null && thumbRemote != null) {
                // Seeds the thumbnail cache so localThumb needs no download.
                runCatching { thumbFile(meta).writeBytes(thumb) }
            }
            return meta
        } finally {
            encrypted.delete()
            // The source is deleted in every path, including failures.
            source.delete()
        }
    }

    /** Atalho pra mídia pequena já em memória (imagem/miniatura). */
    fun encryptAndUpload(
        plain: ByteArray,
        mime: String,
        kind: String,
        name: String,
        thumb: ByteArray? = null,
        uploadKind: String = kind
    ): Meta? {
        // The temp copy is deleted by the File overload's finally.
        val src = tempFile("plain").apply { writeBytes(plain) }
        return encryptAndUpload(src, mime, kind, name, thumb, uploadKind)
    }

    /**
     * Returns the JSON "url" field. A non-2xx status, a missing field or any exception gives null.
     */
    private fun upload(cipher: RequestBody, kind: String): String? {
        return try {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("kind", kind)
                .addFormDataPart("file", "blob.bin", cipher)
                .build()
            E2E.rawClient.newCall(
                E2E.authed(Request.Builder().url(com.fennotro.app.data.api.ApiClient.serverUrl("https://app.example/api/e2e/media")).post(body)).build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) null
                else JsonParser.parseString(resp.body?.string().orEmpty())
                    .asJsonObject["url"]?.asString
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Extrai o primeiro frame de um vídeo como miniatura (JPG) — não sai do aparelho. */
    fun videoFrame(video: File): ByteArray? = try {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(video.absolutePath)
            // OPTION_CLOSEST_SYNC at time 0 takes the sync frame nearest the start. A null frame
            // makes the result null.
            mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { bmp ->
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.toByteArray()
            }
        } finally {
            // Releases the retriever whether or not a frame was found.
            mmr.release()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * NO_WRAP keeps the Base64 on one line so it fits in a JSON string.
     */
    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)

    /**
     * DEFAULT decoding also accepts line-wrapped input.
     */
    private fun b64d(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)
}
