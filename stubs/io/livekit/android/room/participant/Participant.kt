// Stand-in for the LiveKit SDK's participants: the local one switches the microphone, which publishes the captured
// audio to the stand-in server.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.StandInServer

class Participant(val identity: Identity?) {
  data class Identity(val value: String)
}

class LocalParticipant internal constructor(private val room: Room) {
  suspend fun setMicrophoneEnabled(enabled: Boolean) {
    if (!enabled) {
      room.audioDevice.stopRecording()
      StandInServer.sendAudio(room, null, 0)
      return
    }
    check(StandInServer.isJoined(room)) { "not_connected" }
    room.audioDevice.startRecording { buffer, bytes -> StandInServer.sendAudio(room, buffer, bytes) }
  }
}
