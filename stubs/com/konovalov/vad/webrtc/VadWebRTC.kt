// Stand-in for android-vad's WebRTC voice-activity detector (not served, Android-native): an energy detector per
// frame, then speech once speech frames have lasted speechDurationMs, until silence has lasted silenceDurationMs.
package com.konovalov.vad.webrtc

import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.Mode
import com.konovalov.vad.webrtc.config.SampleRate
import kotlin.math.sqrt

class VadWebRTC(
    sampleRate: SampleRate,
    frameSize: FrameSize,
    private val mode: Mode,
    private val speechDurationMs: Int,
    private val silenceDurationMs: Int,
) {
  private val frameMs = frameSize.value * 1000.0 / sampleRate.value
  private var speechMs = 0.0
  private var silenceMs = 0.0
  private var speech = false

  fun isSpeech(frame: ShortArray): Boolean {
    val rms = sqrt(frame.sumOf { it.toDouble() * it } / frame.size)
    if (rms >= mode.speechRms) {
      speechMs += frameMs
      silenceMs = 0.0
    } else {
      silenceMs += frameMs
      if (!speech) speechMs = 0.0
    }
    if (!speech && speechMs >= speechDurationMs) speech = true
    if (speech && silenceMs >= silenceDurationMs) {
      speech = false
      speechMs = 0.0
    }
    return speech
  }

  /** Nothing native to free: the detector starts over. */
  fun close() {
    speechMs = 0.0
    silenceMs = 0.0
    speech = false
  }
}
