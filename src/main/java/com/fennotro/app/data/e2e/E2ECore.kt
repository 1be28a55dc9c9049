package com.fennotro.app.data.e2e

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The ciphers under E2E and E2EMedia: AES-256-GCM with a 12-byte nonce. A media hash is the
 * lowercase hex SHA-256 of the plain bytes, so a download can be checked against the sender's.
 */
object E2ECore {
    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The 128-bit tag is appended, so sealed output is 16 bytes longer: 100 plain bytes
            // give 116.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        }

    /**
     * A key and nonce pair must never seal two different inputs.
     */
    fun seal(plain: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain)

    /** Throws when the key is wrong or the bytes were changed. */
    fun open(sealed: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(sealed)

    fun encryptMedia(plain: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray = seal(plain, key, nonce)

    fun decryptMedia(cipher: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray = open(cipher, key, nonce)

    /** Encrypts [input] into [out]; returns the hash of the plain bytes. */
    fun encryptMediaStream(input: InputStream, out: OutputStream, key: ByteArray, nonce: ByteArray): String {
        val c = cipher(Cipher.ENCRYPT_MODE, key, nonce)
        val sha = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // The hash covers the plain bytes, read before encryption.
            sha.update(buf, 0, n)
            c.update(buf, 0, n)?.let { out.write(it) }
        }
        out.write(c.doFinal())
        return hex(sha.digest())
    }

    /** Decrypts [input] into [out]; returns the hash of the plain bytes, or null when it fails. */
    fun decryptMediaStream(input: InputStream, out: OutputStream, key: ByteArray, nonce: ByteArray): String? = try {
        val c = cipher(Cipher.DECRYPT_MODE, key, nonce)
        val sha = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // Hashes the decrypted bytes, so the result matches encryptMediaStream's hash of the
            // same plain data.
            c.update(buf, 0, n)?.let { sha.update(it); out.write(it) }
        }
        c.doFinal().let { sha.update(it); out.write(it) }
        hex(sha.digest())
    } catch (_: Exception) {
        null
    }

    /**
     * Two lowercase hex digits per byte: a 32-byte SHA-256 becomes 64 characters.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
