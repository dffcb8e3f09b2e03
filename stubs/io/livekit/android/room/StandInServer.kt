// Stand-in for a LiveKit server, in this process: rooms are keyed by server URL and room name; it tells each
// participant who joins and leaves, and who speaks (loud enough audio, held for a moment). drop and remove do what only
// a server can: cut a participant's connection for a while, or remove it from its room.
package io.livekit.android.room

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.Participant
import java.nio.ByteBuffer
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.math.sqrt
import org.json.JSONObject

object StandInServer {
  private const val SPEAKING_RMS = 500.0
  private const val SPEAKING_HOLD_NS = 300_000_000L

  private class Member(val room: Room, val key: String, val participant: Participant) {
    var speaking = false
    var lastLoudNs = 0L
    var online = true
  }

  private val members = mutableListOf<Member>()

  /** Checks the URL and the token (a JWT naming `sub` and `video.room`), then joins the room. */
  @Synchronized
  fun join(room: Room, url: String, token: String) {
    require(url.startsWith("ws://") || url.startsWith("wss://")) { "invalid_server_url" }
    val claims = runCatching {
      JSONObject(String(Base64.getUrlDecoder().decode(token.split(".").also { check(it.size == 3) }[1])))
    }.getOrNull()
    val identity = claims?.optString("sub").orEmpty()
    val roomName = claims?.optJSONObject("video")?.optString("room").orEmpty()
    require(identity.isNotEmpty() && roomName.isNotEmpty()) { "invalid_token" }
    val member = Member(room, "$url#$roomName", Participant(Participant.Identity(identity)))
    members.forEach { if (it.key == member.key) it.room.events.post(RoomEvent.ParticipantConnected(member.participant)) }
    members += member
    room.events.post(RoomEvent.Connected)
  }

  @Synchronized
  fun isJoined(room: Room) = members.any { it.room == room }

  @Synchronized
  fun othersOf(room: Room): List<Participant> {
    val key = members.find { it.room == room }?.key
    return members.filter { it.key == key && it.room != room }.map { it.participant }
  }

  /** Leaves the room; false when the room was not in one. */
  @Synchronized
  fun leave(room: Room): Boolean {
    val member = members.find { it.room == room } ?: return false
    setSpeaking(member, false)
    members -= member
    members.forEach { if (it.key == member.key) it.room.events.post(RoomEvent.ParticipantDisconnected(member.participant)) }
    return true
  }

  /** Audio that a room publishes; null when its microphone stops. */
  @Synchronized
  fun sendAudio(room: Room, pcm: ByteBuffer?, bytes: Int) {
    val member = members.find { it.room == room && it.online } ?: return
    var sum = 0.0
    for (i in 0 until bytes / 2) sum += pcm!!.getShort(i * 2).toDouble().let { it * it }
    val now = System.nanoTime()
    if (bytes > 1 && sqrt(sum / (bytes / 2)) >= SPEAKING_RMS) member.lastLoudNs = now
    setSpeaking(member, pcm != null && member.lastLoudNs != 0L && now - member.lastLoudNs < SPEAKING_HOLD_NS)
  }

  /** Cuts the participant's connection for [millis]: Reconnecting, then Reconnected. */
  fun drop(identity: String, millis: Long) {
    setOnline(identity, false)
    thread {
      Thread.sleep(millis)
      setOnline(identity, true)
    }
  }

  /** Removes the participant from its room: Disconnected with [reason]; the others see it leave. */
  fun remove(identity: String, reason: String) {
    val room = synchronized(this) { members.first { it.participant.identity?.value == identity }.room }
    room.audioDevice.stopRecording()
    leave(room)
    room.events.post(RoomEvent.Disconnected(Exception(reason)))
  }

  @Synchronized
  private fun setOnline(identity: String, online: Boolean) {
    val member = members.find { it.participant.identity?.value == identity } ?: return
    member.online = online
    if (!online) setSpeaking(member, false)
    member.room.events.post(if (online) RoomEvent.Reconnected else RoomEvent.Reconnecting)
  }

  private fun setSpeaking(member: Member, speaking: Boolean) {
    if (member.speaking == speaking) return
    member.speaking = speaking
    val speakers = members.filter { it.key == member.key && it.speaking }.map { it.participant }
    members.forEach { if (it.key == member.key) it.room.events.post(RoomEvent.ActiveSpeakersChanged(speakers)) }
  }
}
