/*
 * One immutable snapshot of ride voice state; by default it is disconnected and muted.
 */
package gr.ixvivan.app.voice

data class RideVoiceState(
  val connection: String = "disconnected",
  val muted: Boolean = true,
  val voiceDetected: Boolean = false,
  val participantCount: Int = 0,
  val activeSpeakerIds: List<String> = emptyList(),
  val rideId: String? = null,
  val error: String? = null
)
