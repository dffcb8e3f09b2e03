// Stand-in for the LiveKit SDK's Room: it joins a room of the in-process StandInServer.
package io.livekit.android.room

import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEvents
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.delay
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class Room internal constructor(internal val audioDevice: JavaAudioDeviceModule) {
  val events = RoomEvents()
  val localParticipant = LocalParticipant(this)
  val remoteParticipants: Map<Participant.Identity, Participant>
    get() = StandInServer.othersOf(this).associateBy { it.identity!! }

  /** Suspends for the round trip to the server, as a real connect does, then joins. */
  suspend fun connect(url: String, token: String) {
    delay(50)
    StandInServer.join(this, url, token)
  }

  fun disconnect() {
    audioDevice.stopRecording()
    if (StandInServer.leave(this)) events.post(RoomEvent.Disconnected(null))
  }

  fun release() = audioDevice.stopRecording()
}
