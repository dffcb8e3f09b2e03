// Stand-in for the LiveKit Android SDK's entry point (the real one loads Android-only native WebRTC libraries): a new
// Room whose audio device module is built through the caller's customizer.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
  fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room {
    val builder = JavaAudioDeviceModule.Builder()
    overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(builder)
    return Room(builder.createAudioDeviceModule())
  }
}

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null)
