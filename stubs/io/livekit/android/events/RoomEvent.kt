// Stand-in for the LiveKit SDK's room events, with the members that the app reads.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Unlike LiveKit's, these events carry no room; there each RoomEvent takes the Room.
 */
sealed class RoomEvent {
  object Connected : RoomEvent()
  object Reconnecting : RoomEvent()
  object Reconnected : RoomEvent()
  class Disconnected(val error: Exception?) : RoomEvent()
  class ParticipantConnected(val participant: Participant) : RoomEvent()
  class ParticipantDisconnected(val participant: Participant) : RoomEvent()
  class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
}

class RoomEvents {
  private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 1024)
  val events: SharedFlow<RoomEvent> = flow

  internal fun post(event: RoomEvent) {
    flow.tryEmit(event)
  }
}
