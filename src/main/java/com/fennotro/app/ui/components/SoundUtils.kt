package com.fennotro.app.ui.components

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.sin

object SoundUtils {

    /**
     * Plays a short two-tone "send" sound:
     *   • Tone 1 — 659 Hz sine wave, 95 ms
     *   • Tone 2 — 880 Hz sine wave, starts 15 ms after tone 1 ends, 95 ms
     * Both use a 4 ms attack with exponential decay, at 22 % amplitude.
     * Runs on a daemon thread so it never blocks the UI thread.
     */
    fun playSendSound() {
        val thread = Thread {
            // Must use try-catch to suppress errors if audio focus/track allocation fails
            try {
                val sampleRate = 44100
                val freq1 = 659f      // Hz
                val freq2 = 880f      // Hz
                val dur1  = 0.095f    // 95 ms
                val dur2  = 0.095f    // 95 ms
                val gap   = 0.015f    // 15 ms pause between the tones
                val start2 = dur1 + gap   // tone 2 starts at 110 ms
                val vol   = 0.22f

                val totalSec    = start2 + dur2
                // 0.205 s at 44100 Hz gives 9040 frames; one mono 16-bit sample per frame.
                val totalFrames = (sampleRate * totalSec).toInt()
                val pcm = ShortArray(totalFrames)

                for (i in 0 until totalFrames) {
                    val tSec = i.toFloat() / sampleRate
                    var amp = 0f

                    if (tSec < dur1) {
                        // Frames between 95 ms and 110 ms fall through both branches and stay
                        // silent.
                        amp = envelope(tSec, 0f, dur1) * sin(2.0 * Math.PI * freq1 * tSec).toFloat()
                    } else if (tSec >= start2) {
                        // Time is measured from the start of tone 2, so its sine and envelope both
                        // begin at zero.
                        val localT = tSec - dur1 - gap
                        amp = envelope(localT, 0f, dur2) * sin(2.0 * Math.PI * freq2 * localT).toFloat()
                    }

                    // Write 16-bit PCM (max 32767)
                    pcm[i] = (amp * vol * 32767).toInt().toShort()
                }

                val minBuf = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )

                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(maxOf(minBuf, totalFrames * 2))
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                // In static mode the data must be written before play(); it is then played from
                // the buffer.
                track.write(pcm, 0, totalFrames)
                track.play()

                // Sleeps for the clip length plus 80 ms of slack so stop() does not cut off the
                // tail.
                Thread.sleep((totalSec * 1000 + 80).toLong())
                track.stop()
                track.release()
            } catch (e: Exception) {
                // Audio playback is a purely aesthetic feature — do not crash the chat if alloc fails
            }
        }
        // A daemon thread does not keep the process alive if the app exits during playback.
        thread.isDaemon = true
        thread.start()
    }

    private fun envelope(tLocal: Float, start: Float, dur: Float): Float {
        val attackDur = 0.004f // 4 ms linear attack
        val relative  = tLocal - start
        // Outside the tone's window the envelope is zero, so stray times never produce sound.
        if (relative < 0f || relative > dur) return 0f
        return if (relative < attackDur) {
            relative / attackDur
        } else {
            // Decay factor is e^(-5t); by the end of the 95 ms tone it is still about 0.64, not
            // near zero.
            Math.exp((relative - attackDur) * -5.0).toFloat()
        }
    }
}
