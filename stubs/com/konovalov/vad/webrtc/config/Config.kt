// Stand-in for android-vad's WebRTC settings (the library is not served and is Android-native): the constants that
// the speech gate names.
package com.konovalov.vad.webrtc.config

enum class SampleRate(val value: Int) { SAMPLE_RATE_8K(8000), SAMPLE_RATE_16K(16000), SAMPLE_RATE_32K(32000), SAMPLE_RATE_48K(48000) }

enum class FrameSize(val value: Int) {
  FRAME_SIZE_80(80), FRAME_SIZE_160(160), FRAME_SIZE_240(240), FRAME_SIZE_320(320),
  FRAME_SIZE_480(480), FRAME_SIZE_640(640), FRAME_SIZE_960(960), FRAME_SIZE_1440(1440),
}

/** A more aggressive mode needs a louder frame (RMS of 16-bit samples) to call it speech. */
enum class Mode(val speechRms: Double) { VERY_AGGRESSIVE(700.0) }
