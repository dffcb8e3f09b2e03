/*
 * Mutes captured microphone audio except around speech, using WebRTC voice activity detection.
 * Each buffer is copied, mixed down to mono 16-bit PCM and scored by a detector that is rebuilt
 * whenever the sample rate or frame length changes. Frames wait in a queue PRE_ROLL_FRAMES deep.
 * The buffer handed back holds the frame released from that queue, or zeros if that frame was
 * never marked audible. Changes in voice state reach the listener only on transitions, and close
 * releases the detector and clears the queue.
 */
package gr.ixvivan.app.voice

import android.media.AudioFormat
import com.konovalov.vad.webrtc.VadWebRTC
import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.Mode
import com.konovalov.vad.webrtc.config.SampleRate
import java.nio.ByteBuffer
import java.util.ArrayDeque
import kotlin.math.max
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class SpeechGateAudioBufferCallback(
    private val onVoiceActivityChanged: (Boolean) -> Unit,
) : JavaAudioDeviceModule.AudioBufferCallback, AutoCloseable {

    // Captured frames are held back by PRE_ROLL_FRAMES so that the audio just before
    // detected speech can still be let through once speech is confirmed.
    private val delayedFrames = ArrayDeque<DelayedFrame>()
    private var vad: VadWebRTC? = null
    private var vadSampleRate = 0
    private var vadFrameSamples = 0
    private var voiceDetected = false

    override fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): Long {
        // A byte count that is empty or larger than the buffer leaves the buffer and timestamp
        // untouched.
        if (bytesRead <= 0 || bytesRead > buffer.capacity()) {
            return captureTimeNs
        }

        // Other encodings or channel counts report no voice and return without changing the
        // buffer.
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT || channelCount <= 0) {
            setVoiceDetected(false)
            return captureTimeNs
        }

        // The bytes are copied because the same buffer is overwritten below with older or silent
        // audio.
        val frameData = ByteArray(bytesRead)
        for (i in 0 until bytesRead) {
            frameData[i] = buffer.get(i)
        }
        val monoSamples = frameData.toMonoPcm16(channelCount)
        val detector = ensureVad(sampleRate, monoSamples.size)
        if (detector == null) {
            setVoiceDetected(false)
            return captureTimeNs
        }

        val frameIsVoice = detector.isSpeech(monoSamples)
        if (frameIsVoice) {
            // One voiced frame makes every queued earlier frame audible, so speech onsets keep
            // their lead-in audio.
            delayedFrames.forEach { it.audible = true }
        }
        delayedFrames.addLast(DelayedFrame(frameData, frameIsVoice, captureTimeNs))
        setVoiceDetected(frameIsVoice)

        // Nothing is released until the queue holds more than eight frames, so the first eight
        // buffers come out as zeros. The ninth buffer releases the first frame.
        val delayedFrame = if (delayedFrames.size > PRE_ROLL_FRAMES) delayedFrames.removeFirst() else null
        if (delayedFrame?.audible == true) {
            delayedFrame.data.forEachIndexed { index, byte -> buffer.put(index, byte) }
        } else {
            for (i in 0 until bytesRead) {
                buffer.put(i, 0)
            }
        }

        // With no released frame, the timestamp is pulled back by the pre-roll length and floored
        // at zero.
        return delayedFrame?.captureTimeNs ?: max(0L, captureTimeNs - PRE_ROLL_NS)
    }

    override fun close() {
        vad?.close()
        vad = null
        delayedFrames.clear()
        setVoiceDetected(false)
    }

    private fun ensureVad(sampleRate: Int, frameSamples: Int): VadWebRTC? {
        val currentVad = vad
        if (currentVad != null && vadSampleRate == sampleRate && vadFrameSamples == frameSamples) {
            return currentVad
        }

        // An unsupported rate or frame length returns null, which makes the caller report no
        // voice.
        val vadRate = when (sampleRate) {
            8000 -> SampleRate.SAMPLE_RATE_8K
            16000 -> SampleRate.SAMPLE_RATE_16K
            32000 -> SampleRate.SAMPLE_RATE_32K
            48000 -> SampleRate.SAMPLE_RATE_48K
            else -> return null
        }
        val vadFrameSize = when (frameSamples) {
            80 -> FrameSize.FRAME_SIZE_80
            160 -> FrameSize.FRAME_SIZE_160
            240 -> FrameSize.FRAME_SIZE_240
            320 -> FrameSize.FRAME_SIZE_320
            480 -> FrameSize.FRAME_SIZE_480
            640 -> FrameSize.FRAME_SIZE_640
            960 -> FrameSize.FRAME_SIZE_960
            1440 -> FrameSize.FRAME_SIZE_1440
            else -> return null
        }

        currentVad?.close()
        // Queued frames from the old format are discarded so they are never replayed after the
        // switch.
        delayedFrames.clear()
        vadSampleRate = sampleRate
        vadFrameSamples = frameSamples
        return VadWebRTC(
            sampleRate = vadRate,
            frameSize = vadFrameSize,
            mode = Mode.VERY_AGGRESSIVE,
            speechDurationMs = SPEECH_CONFIRMATION_MS,
            silenceDurationMs = SILENCE_HOLD_MS,
        ).also { vad = it }
    }

    private fun ByteArray.toMonoPcm16(channelCount: Int): ShortArray {
        // Trailing bytes that do not fill a whole frame are ignored; for example, 960 stereo bytes
        // give 240 frames.
        val frames = size / (channelCount * 2)
        val mono = ShortArray(frames)
        for (frame in 0 until frames) {
            var sum = 0
            for (channel in 0 until channelCount) {
                val byteIndex = (frame * channelCount + channel) * 2
                // The little-endian pair is read with the low byte masked and the high byte left
                // sign-extended, giving a signed sample.
                val sample = (this[byteIndex].toInt() and 0xFF) or (this[byteIndex + 1].toInt() shl 8)
                sum += sample
            }
            // The integer division truncates toward zero.
            mono[frame] = (sum / channelCount).toShort()
        }
        return mono
    }

    private fun setVoiceDetected(value: Boolean) {
        if (voiceDetected == value) return
        voiceDetected = value
        onVoiceActivityChanged(value)
    }

    private data class DelayedFrame(
        val data: ByteArray,
        var audible: Boolean,
        val captureTimeNs: Long,
    )

    private companion object {
        const val PRE_ROLL_FRAMES = 8
        /**
         * Eight frames of 10 ms each give 80,000,000 ns.
         */
        const val PRE_ROLL_NS = PRE_ROLL_FRAMES * 10_000_000L
        /**
         * Both durations are in milliseconds and are passed to the detector as its speech and
         * silence windows.
         */
        const val SPEECH_CONFIRMATION_MS = 50
        const val SILENCE_HOLD_MS = 320
    }
}
