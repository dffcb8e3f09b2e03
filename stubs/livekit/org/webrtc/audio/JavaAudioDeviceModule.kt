// Stand-in for LiveKit's WebRTC audio device module (the real one is native, Android-only): it reads the microphone
// through android.media.AudioRecord in 10 ms buffers of 16-bit mono PCM, hands each to the buffer callback, and sends
// what the callback leaves in it.
package livekit.org.webrtc.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

class JavaAudioDeviceModule private constructor(private val callback: AudioBufferCallback?) {
  interface AudioBufferCallback {
    fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long
  }

  class Builder {
    private var callback: AudioBufferCallback? = null

    // The stand-in has no audio effects to switch.
    fun setUseHardwareNoiseSuppressor(use: Boolean) = this
    fun setUseHardwareAcousticEchoCanceler(use: Boolean) = this
    fun setAudioBufferCallback(callback: AudioBufferCallback) = apply { this.callback = callback }
    fun createAudioDeviceModule() = JavaAudioDeviceModule(callback)
  }

  @Volatile private var capture: Thread? = null

  /** Starts capturing, unless it runs already; [send] gets each buffer and its length once the callback has seen it. */
  @Synchronized
  fun startRecording(send: (ByteBuffer, Int) -> Unit) {
    if (capture != null) return
    capture = thread(name = "audio-capture") {
      val bytes = SAMPLE_RATE / 100 * 2
      val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes * 10)
      val buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN)
      record.startRecording()
      var due = System.nanoTime()
      while (capture == Thread.currentThread()) {
        buffer.clear()
        val read = record.read(buffer, bytes)
        if (read > 0) {
          callback?.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, 1, SAMPLE_RATE, read, System.nanoTime())
          send(buffer, read)
        }
        // A real microphone delivers a buffer every 10 ms.
        due += 10_000_000L
        Thread.sleep(maxOf(0L, (due - System.nanoTime()) / 1_000_000L))
      }
      record.stop()
      record.release()
    }
  }

  @Synchronized
  fun stopRecording() {
    val running = capture ?: return
    capture = null
    if (running != Thread.currentThread()) running.join()
  }

  private companion object {
    const val SAMPLE_RATE = 48000
  }
}
