/*
 * Wraps the app's API calls in OkHttp so private-message and story traffic leaves encrypted and
 * comes back readable. Before a call goes out, multipart media posts are checked by E2EMedia,
 * encrypted and uploaded separately, and answered here with a built response instead of reaching
 * the server. JSON sends and form edits get their content replaced by an E2E envelope. After the
 * call, successful responses from message, send, conversation and story paths have their envelopes
 * decrypted in place, and media metadata is registered with E2EMedia so local URLs resolve. Most
 * failures fall back to the unchanged request or response, while blocked cases yield 422 or 503
 * responses built here.
 */
package com.fennotro.app.data.e2e

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.fennotro.app.data.SessionStore
import java.io.File
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.buffer
import okio.sink

/**
 * Encrypts outgoing private-message sends and media uploads, and decrypts
 * messages, conversation previews and stories in selected responses.
 */
class E2EInterceptor(private val sessionStore: SessionStore) : Interceptor {

    /**
     * Each pattern is anchored and captures the numeric id as group 1, so "/api/pv/42/send"
     * matches sendPath with "42" but "/api/pv/42/send-image" does not.
     */
    private val sendPath = Regex("^/api/pv/(\\d+)/send$")
    private val messagesPath = Regex("^/api/pv/(\\d+)/messages$")
    private val editPath = Regex("^/api/pv/message/(\\d+)$")
    private val imagePath = Regex("^/api/pv/(\\d+)/send-image$")
    private val videoPath = Regex("^/api/pv/(\\d+)/send-video$")
    private val storiesPath = Regex("^/api/stories/user/(\\d+)$")
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Steps run in a fixed order: media interception, then request encryption, then the real call,
     * then response decryption.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        var req = chain.request()


        // A non-null result ends the chain, so the original multipart never reaches the server;
        // any exception from temp files, checks or uploads becomes a 503 rather than letting the
        // plaintext upload through.
        try {
            interceptMediaUpload(req)?.let { return it }
        } catch (_: Exception) {
            return synthetic(req, 503, JsonObject().apply {
                addProperty("error", "Falha ao enviar o arquivo. Tente de novo.")
            })
        }


        // BlockedException marks a send that must not go out in any form, so it becomes a 503
        // whose error is the exception's message.
        try {
            req = encryptRequest(req)
        } catch (e: BlockedException) {
            return synthetic(req, 503, JsonObject().apply { addProperty("error", e.message) })
        } catch (_: Exception) {
            // Any other failure: the request goes out unchanged.
        }

        // The peer header is only a hint for this interceptor, so it is removed from the request
        // sent on; req itself still carries it.
        var response = chain.proceed(req.newBuilder().removeHeader(PEER_HEADER).build())

        // encryptRequest only replaces bodies, so the URL path here is still the one the caller
        // used.
        val path = req.url.encodedPath
        // Only successful responses are parsed; error bodies on these paths pass through
        // untouched.
        if (response.isSuccessful && (messagesPath.matches(path) || sendPath.matches(path) ||
                    path == "/api/conversations" || storiesPath.matches(path))) {
            try {
                response = decryptResponse(response)
            } catch (_: Exception) {
                // Keep the original response if decryption fails.
            }
        }
        return response
    }


    /**
     * Returns null to let the story multipart go out unchanged, or a response built here after
     * checking, encrypting and posting the story through a separate E2E endpoint.
     */
    private fun interceptStoryUpload(req: Request): Response? {
        val multi = req.body as? MultipartBody ?: return null
        // associateBy keeps the last part for a repeated name, and parts without a parsable name
        // share the null key.
        val parts = multi.parts.associateBy { it.partName() }
        val sourcePart = parts["image"] ?: parts["video"] ?: return null
        val isVideo = parts["video"] != null
        val caption = parts["caption"]?.let { part ->
            okio.Buffer().also { part.body.writeTo(it) }.readUtf8()
        } ?: ""
        // mentions part is a JSON-array string; parse defensively, falling back
        // to no mentions.
        val mentionIds: List<Int> = parts["mentions"]?.let { part ->
            runCatching {
                // For example "[3, 7]" yields [3, 7]; a non-array body or a non-integer entry
                // makes the whole list empty.
                val raw = okio.Buffer().also { part.body.writeTo(it) }.readUtf8()
                com.google.gson.JsonParser.parseString(raw).asJsonArray
                    .map { it.asInt }
            }.getOrNull()
        } ?: emptyList()
        // Negotiate the audience before touching the file; null means the
        // original multipart ships unchanged.
        val peers = E2E.storyAudience(mentionIds) ?: return null

        // The upload is spooled to a temp file so it can be read for the check and then handed to
        // encryptAndUpload.
        val inFile = toTempFile(sourcePart.body)
        val mediaMime = sourcePart.body.contentType()?.toString()
            ?: if (isVideo) "video/mp4" else "image/jpeg"
        val fileName = sourcePart.partFileName() ?: if (isVideo) "story.mp4" else "story.jpg"

        // For video, a single frame is checked instead of the raw file bytes;
        // the original file is still encrypted and uploaded as-is.
        val videoThumb = if (isVideo) E2EMedia.videoFrame(inFile) else null
        // When videoFrame returns null, an empty array is what gets checked.
        val sampleBytes = if (isVideo) {
            videoThumb ?: ByteArray(0)
        } else inFile.readBytes()
        val result = E2EMedia.check(sampleBytes, "story")
        if (!result.allowed) {
            // The plaintext temp file is removed before the block response is returned.
            inFile.delete()
            val msg = result.message ?: "Este conteúdo não pode ser publicado."
            // Show the block message on the main thread; the 422 with the
            // blocked flag also reports it to the caller.
            Handler(Looper.getMainLooper()).post {
                // Any exception from building or showing the toast is dropped, so it cannot
                // surface on the main thread.
                runCatching {
                    Toast.makeText(E2EMedia.context(), msg, Toast.LENGTH_LONG).show()
                }
            }
            return synthetic(req, 422, JsonObject().apply {
                addProperty("error", msg)
                addProperty("blocked", true)
            })
        }

        // A null result from the encrypted upload becomes a 503 with a retry message.
        val media = E2EMedia.encryptAndUpload(inFile,
            mediaMime, if (isVideo) "video" else "image", fileName, videoThumb, "story")
            ?: return synthetic(req, 503, JsonObject().apply {
                addProperty("error", "Falha ao publicar. Tente de novo.")
            }

        )
        // The caption and media metadata are sealed for the negotiated peers; the server receives
        // only the envelope, the remote ciphertext URL and the mention ids.
        val envelope = E2E.sealForDevices(caption, peers, media.toJson())

        // Post the ciphertext via the dedicated E2E endpoint.
        val body = JsonObject().apply {
            addProperty("envelope", envelope)
            addProperty("media_url", media.remote)
            add("mentions", com.google.gson.JsonArray().apply {
                mentionIds.forEach { add(it) }
            })
        }
        // The request is built with E2E.authed and sent with E2E.rawClient rather than through
        // chain.proceed, and it runs synchronously on the interceptor's thread.
        val uploadRequest = E2E.authed(
            Request.Builder().url(com.fennotro.app.data.api.ApiClient.serverUrl("https://app.example/api/stories/upload-e2e"))
                .post(body.toString().toRequestBody(json))
        ).build()
        val resp = E2E.rawClient.newCall(uploadRequest).execute()
        val respBody = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        // A non-JSON or non-object reply becomes an empty object, while the server's status code
        // is passed through unchanged.
        val out = try { com.google.gson.JsonParser.parseString(respBody).asJsonObject }
        catch (_: Throwable) { JsonObject() }
        return synthetic(req, code, out)
    }




    /**
     * Handles private-chat media: returns null to let the multipart through, a 422 when the check
     * blocks it, a 503 when upload fails, or a 200 built here describing the encrypted upload.
     */
    private fun interceptMediaUpload(req: Request): Response? {
        if (req.method != "POST") return null
        val path = req.url.encodedPath
        if (path == "/api/stories/upload") return interceptStoryUpload(req)
        val multi = req.body as? MultipartBody ?: return null

        // The peer comes from the image path, then the video path, then the header. Audio and
        // document paths carry no id, so "/api/pv/audio" with header "12" gives peer 12 and kind
        // audio.
        val peerId = (imagePath.find(path)?.groupValues?.get(1)?.toIntOrNull()
            ?: videoPath.find(path)?.groupValues?.get(1)?.toIntOrNull()
            ?: req.header(PEER_HEADER)?.toIntOrNull()) ?: return null
        val kind = when {
            imagePath.matches(path) -> "image"
            videoPath.matches(path) -> "video"
            path == "/api/pv/audio" -> "audio"
            path == "/api/pv/document" -> "doc"
            else -> return null
        }
        // Peers without keys get the normal plaintext upload.
        if (!E2E.peerHasKeys(peerId)) return null

        val parts = multi.parts.associateBy { it.partName() }
        // Kind "doc" reads the part named "document".
        val sourcePart = parts[when (kind) {
            "image" -> "image"; "audio" -> "audio"; "video" -> "video"; else -> "document"
        }] ?: return null

        val inFile = toTempFile(sourcePart.body)
        val mime = sourcePart.body.contentType()?.toString() ?: when (kind) {
            "image" -> "image/jpeg"; "video" -> "video/mp4"; "audio" -> "audio/mp4"
            else -> "application/octet-stream"
        }
        val fileName = sourcePart.partFileName() ?: when (kind) {
            "video" -> "video.mp4"; "image" -> "imagem.jpg"; "audio" -> "audio.m4a"
            else -> "documento"
        }
        // A thumbnail part is read only for video; other kinds pass null.
        val thumb = if (kind == "video") parts["thumbnail"]?.let {
            okio.Buffer().also { b -> it.body.writeTo(b) }.readByteArray()
        } else null

        // Check before anything is uploaded: images use their own bytes,
        // videos the thumbnail part (empty if missing).
        if (kind == "image" || kind == "video") {
            val sampleBytes = if (kind == "image") inFile.readBytes() else (thumb ?: ByteArray(0))
            val result = E2EMedia.check(sampleBytes, kind)
            if (!result.allowed) {
                inFile.delete()
                return synthetic(req, 422, JsonObject().apply {
                    addProperty("error", result.message ?: "Este conteúdo não pode ser enviado.")
                    addProperty("blocked", true)
                    addProperty("suspended", result.suspended)
                })
            }
        }

        // Encrypt + upload now; the enveloped message goes out on the /send call.
        val media = E2EMedia.encryptAndUpload(inFile, mime, kind, fileName, thumb)
            ?: return synthetic(req, 503, JsonObject().apply {
                addProperty("error", "Falha ao enviar o arquivo. Tente de novo.")
            })
        // This reply mimics a server upload with a local URL; the later send call carries that
        // URL, which encryptRequest maps back through E2EMedia.meta.
        return synthetic(req, 200, JsonObject().apply {
            addProperty("ok", true)
            addProperty("url", media.localUrl())
            addProperty("name", media.name)
        })
    }

    /**
     * Writes the whole body to a fresh temp file; callers delete it on the blocked paths.
     */
    private fun toTempFile(body: RequestBody): File {
        val f = E2EMedia.tempFile("plain")
        f.sink().buffer().use { body.writeTo(it) }
        return f
    }

    /**
     * For a header such as form-data; name="image"; filename="a.jpg" the first match is "image".
     */
    private fun MultipartBody.Part.partName(): String? {
        val cd = headers?.get("Content-Disposition") ?: return null
        return Regex("name=\"([^\"]+)\"").find(cd)?.groupValues?.get(1)
    }

    private fun MultipartBody.Part.partFileName(): String? {
        val cd = headers?.get("Content-Disposition") ?: return null
        // A blank filename yields null so the caller's default name applies.
        return Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
    }

    /**
     * Builds a local HTTP/1.1 response with a JSON body; the status message is "OK" for 2xx and
     * "E2E" otherwise.
     */
    private fun synthetic(req: Request, code: Int, body: JsonObject): Response =
        Response.Builder()
            .request(req)
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message(if (code in 200..299) "OK" else "E2E")
            .body(body.toString().toResponseBody(json))
            .build()


    private class BlockedException(message: String) : Exception(message)

    /**
     * With no signed-in user or no body the request is returned unchanged.
     */
    private fun encryptRequest(req: Request): Request {
        val myId = sessionStore.user?.id ?: return req
        val path = req.url.encodedPath
        val body = req.body ?: return req


        // Sends take the peer either from the path id or from the JSON "to" field.
        if (req.method == "POST" && (sendPath.matches(path) || path == "/api/pv/send")) {
            // The body is read fully; if parsing fails the exception reaches intercept, which
            // sends the request unchanged.
            val inJson = com.google.gson.JsonParser.parseString(body.bodyString()).asJsonObject
            val peerId = sendPath.find(path)?.groupValues?.get(1)?.toIntOrNull()
                ?: inJson.get("to")?.asInt ?: return req
            // Missing or null content becomes "", so a media-only message still gets an envelope.
            val plaintext = inJson.get("content")?.let { if (it.isJsonNull) null else it.asString } ?: ""

            // An E2E media URL whose metadata is no longer known cannot be sent
            // safely, so it is blocked.
            val imageUrl = inJson.get("imageUrl")?.let { if (it.isJsonNull) null else it.asString }
            val media = E2EMedia.meta(imageUrl)
            if (E2EMedia.isE2E(imageUrl) && media == null) {
                throw BlockedException("Arquivo indisponível. Envie de novo.")
            }

            val mediaJson = media?.toJson()
            // Encryption unavailable and no media: send unchanged.
            val envelope = try {
                E2E.encrypt(plaintext, myId, peerId, mediaJson)
            } catch (_: Exception) {
                null
            } ?: run {
                // With media attached the message is blocked rather than sent in plaintext; a
                // text-only message goes out unchanged.
                if (media != null) throw BlockedException("Não foi possível enviar com segurança. Tente de novo.")

                return req
            }

            inJson.addProperty("content", envelope)
            if (media != null) {
                // Only the remote ciphertext URL goes to the server; the media
                // metadata travels inside the envelope.
                inJson.addProperty("imageUrl", media.remote)
            }
            // The method is kept and only the body is swapped for the rewritten JSON.
            return req.newBuilder().method(req.method, inJson.toString().toRequestBody(json)).build()
        }


        // Edits are form bodies whose peer can only come from the header.
        if (req.method == "PATCH" && editPath.matches(path) && body is FormBody) {
            val peerId = req.header(PEER_HEADER)?.toIntOrNull() ?: return req
            // associate keeps the last value for a repeated field name, so the rebuilt form has
            // one entry per name.
            val fields = (0 until body.size).associate { body.name(it) to body.value(it) }
            val plain = fields["content"] ?: return req
            // Unlike the send branch, an exception from encrypt here propagates to intercept,
            // which then sends the edit unchanged.
            val envelope = E2E.encrypt(plain, myId, peerId) ?: return req
            val rebuilt = FormBody.Builder().apply {
                fields.forEach { (k, v) -> add(k, if (k == "content") envelope else v) }
            }.build()
            return req.newBuilder().method(req.method, rebuilt).build()
        }
        return req
    }







    /**
     * Rewrites the JSON body with decrypted messages, stories and conversation previews, keeping
     * the original content type.
     */
    private fun decryptResponse(resp: Response): Response {
        val bodyObj = resp.body ?: return resp
        val mediaType = bodyObj.contentType()
        // Read from a peek, so the original body stays readable if a step below throws.
        val text = resp.peekBody(Long.MAX_VALUE).string()
        val root = com.google.gson.JsonParser.parseString(text)
        // Non-object JSON is rewrapped unchanged; a parse failure throws, and intercept keeps the
        // original response.
        if (!root.isJsonObject) return resp.newBuilder().body(text.toResponseBody(mediaType)).build()
        val obj = root.asJsonObject

        obj.getAsJsonArray("messages")?.forEach { decryptMessage(it) }
        obj.get("message")?.let { decryptMessage(it) }




        // Stories without an envelope are kept as is, while ones whose envelope fails to decrypt
        // or lacks valid media are dropped from the list.
        obj.getAsJsonArray("stories")?.let { arr ->
            val decoded = com.google.gson.JsonArray()
            for (el in arr) {
                val story = el.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val env = story.get("envelope")?.let { if (it.isJsonNull) null else it.asString }
                if (env == null) { decoded.add(story); continue }
                val d = E2E.decrypt(env) ?: continue
                val media = E2EMedia.Meta.fromJson(d.media ?: continue) ?: continue
                E2EMedia.register(media)
                story.remove("envelope")
                story.addProperty("image_url", media.localUrl())
                // A blank caption becomes JSON null.
                if (d.text.isBlank()) story.add("caption", JsonNull.INSTANCE) else story.addProperty("caption", d.text)
                story.addProperty("e2e", true)
                story.addProperty("frankKey", d.frankKey)
                story.addProperty("mediaHash", media.hash)
                decoded.add(story)
            }
            obj.add("stories", decoded)
        }

        // Conversation list previews (lastMessage may be an envelope).
        obj.getAsJsonArray("conversations")?.forEach { convEl ->
            val conv = convEl.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            val last = conv.get("lastMessage")?.let { if (it.isJsonNull) null else it.asString } ?: return@forEach
            // Plain previews are left alone; only envelopes are decrypted.
            if (!E2E.isEncrypted(last)) return@forEach
            val d = E2E.decrypt(last)
            // An undecryptable preview is replaced with a locked placeholder; a blank decrypted
            // text becomes null.
            if (d == null) conv.addProperty("lastMessage", "🔒 Mensagem protegida de um aparelho anterior")
            else if (d.text.isBlank()) conv.add("lastMessage", JsonNull.INSTANCE) else conv.addProperty("lastMessage", d.text)
        }
        return resp.newBuilder().body(obj.toString().toResponseBody(mediaType)).build()
    }

    /**
     * Serializes the whole body into memory and decodes it as UTF-8.
     */
    private fun okhttp3.RequestBody.bodyString(): String {
        val buffer = okio.Buffer()
        writeTo(buffer)
        return buffer.readUtf8()
    }

    companion object {
        const val PEER_HEADER = "X-E2E-Peer"


        /**
         * Non-object elements are ignored; objects are rewritten in place.
         */
        fun decryptMessage(el: JsonElement) {
            val msg = el.takeIf { it.isJsonObject }?.asJsonObject ?: return
            decryptMessageObject(msg)
        }

        /**
         * Mutates msg in place and leaves unencrypted or missing content untouched.
         */
        fun decryptMessageObject(msg: JsonObject) {
            val content = msg.get("content")?.let { if (it.isJsonNull) null else it.asString } ?: return
            if (!E2E.isEncrypted(content)) return
            val d = E2E.decrypt(content)
            // The e2e flag is set even when decryption fails.
            msg.addProperty("e2e", true)
            if (d == null) {
                // A message that cannot be decrypted shows a placeholder and loses its image URL.
                msg.addProperty("content", "🔒 Mensagem protegida de um aparelho anterior")
                msg.add("imageUrl", JsonNull.INSTANCE)
                return
            }
            if (d.text.isBlank()) msg.add("content", JsonNull.INSTANCE) else msg.addProperty("content", d.text)

            msg.addProperty("frankKey", d.frankKey)
            // Missing or unparsable media metadata ends processing after the text is set.
            val media = d.media?.let { E2EMedia.Meta.fromJson(it) } ?: return

            // Metadata is registered before the local URL is exposed, so that URL can be resolved
            // later.
            E2EMedia.register(media)
            msg.addProperty("imageUrl", media.localUrl())
            msg.addProperty("mediaHash", media.hash)
        }
    }
}
