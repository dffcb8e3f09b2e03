/*
 * Drives RideVoice end to end under Robolectric. Each test posts JSON calls through RideVoiceApp
 * and pumps the main looper and the service until a condition holds or all goes quiet. It then
 * checks the replies, events, RideVoiceManager.state, the service and the ongoing notification.
 * Rooms join the in-process StandInServer, so tests can add a second rider, drop or remove one,
 * and feed microphone PCM. The state is read from RideVoiceManager by name, so each test ends with
 * a leave.
 */
package gr.ixvivan.app.voice

import android.Manifest
import android.os.Build
import gr.ixvivan.app.RideVoiceApp
import io.livekit.android.LiveKit
import io.livekit.android.room.StandInServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The jobs, through the app as it is joined: JavaScript calls, Capacitor's bridge, the plugin, manager and service. */
@RunWith(RobolectricTestRunner::class)
class RideVoiceTest {
  /**
   * Registering the listener first makes every later call also return the voiceStateChanged events
   * that arrive under this addListener call.
   */
  private val app = RideVoiceApp().apply { call("""{"methodName":"addListener","options":{"eventName":"voiceStateChanged"}}""") }
  private val state get() = RideVoiceManager.state

  /**
   * Ends any ride a test left, then pumps until quiet so the service stop and the last events
   * finish before the next test.
   */
  @After
  fun leave() {
    RideVoiceManager.leave()
    app.pump()
  }

  /**
   * StandInServer splits this into three parts and decodes the middle one, naming the rider as sub
   * and ride-42 as video.room.
   */
  private fun token(rider: String) = "e30." +
      Base64.getUrlEncoder().encodeToString("""{"sub":"$rider","video":{"room":"ride-42"}}""".toByteArray()) + ".c2ln"

  private fun join(rideId: String = "ride-42", token: String = token("rider-1"), on: RideVoiceApp = app) =
      on.call("""{"methodName":"join","options":{"rideId":"$rideId","token":"$token","serverUrl":"$URL"}}""") {
        // join replies while still connecting, so the call also waits until the connect has
        // succeeded or failed.
        state.connection != "connecting"
      }

  /**
   * pump ends at done or after 3000 ms with nothing to run, so the assert fails on a timeout.
   */
  private fun await(done: () -> Boolean) {
    app.pump(3000, done)
    assertTrue(done())
  }

  private fun assertNotification(text: String?) {
    app.pump(3000) { app.notification() == text }
    assertEquals(text, app.notification())
  }

  @Test
  fun joinStartsTheServiceConnectsAndReportsEachChange() {
    val out = join()
    // The reply holds the state when join returns; each change comes as an event.
    assertTrue(out.any { "\"join\",\"success\":true,\"data\":{\"connection\"" in it })
    assertTrue(out.any { "addListener" in it && "\"connection\":\"connecting\"" in it })
    assertTrue(out.any { "addListener" in it && "\"connection\":\"connected\",\"muted\":false,\"voiceDetected\":false,\"participantCount\":1" in it })
    assertNotNull(app.service)
    assertNotification("Η φωνή είναι ενεργή [Σίγαση, Έξοδος]")
  }

  @Test
  fun joinRejectsADeniedPermissionAndABlankField() {
    assertTrue(join(on = RideVoiceApp(allow = false)).any { "microphone_permission_denied" in it })
    // Android 11 has no Bluetooth connect permission: the microphone alone lets a join go ahead.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val android11 = RideVoiceApp(allow = false)
    shadowOf(android11.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertTrue(join(on = android11).any { "\"join\",\"success\":true" in it })
    leave()
    assertTrue(join(rideId = " ").any { "invalid_voice_join_request" in it })
    assertEquals(RideVoiceState(), state)
  }

  @Test
  fun aFailedConnectEndsInErrorAndOnlyAJoinAfterItGoesAhead() {
    // Without three dot-separated parts there are no claims, so StandInServer rejects the token as
    // invalid_token.
    join(token = "not-a-jwt")
    assertEquals(RideVoiceState(error = "invalid_token"), state)
    await { app.service == null }
    join()
    // A second join while ride-42 is connected leaves that ride in place.
    join(rideId = "ride-43")
    assertEquals("ride-42", state.rideId)
    assertEquals("connected", state.connection)
  }

  @Test
  fun setMutedSwitchesTheMicrophoneAndNeedsMuted() {
    // Before any join, muted is true, and asking for false changes nothing.
    app.call("""{"methodName":"setMuted","options":{"muted":false}}""")
    assertTrue(state.muted)
    join()
    app.call("""{"methodName":"setMuted","options":{"muted":true}}""")
    await { state.muted }
    assertNotification("Μικρόφωνο κλειστό [Άνοιγμα μικροφώνου, Έξοδος]")
    assertTrue(app.call("""{"methodName":"setMuted","options":{}}""").any { "muted_is_required" in it })
  }

  @Test
  fun leaveResetsTheStateThatGetStateReportsAndStopsTheService() {
    join()
    assertTrue(app.call("""{"methodName":"getState"}""").single().contains("\"connection\":\"connected\""))
    app.call("""{"methodName":"leave"}""") { state.connection == "disconnected" }
    assertTrue(app.call("""{"methodName":"getState"}""").single().contains("\"connection\":\"disconnected\""))
    assertNull(app.service)
    assertNotification(null)
    // A leave while the join is still connecting wins over it.
    RideVoiceManager.join(app.activity, "ride-42", URL, token("rider-1"))
    RideVoiceManager.leave()
    app.pump(1000)
    assertEquals(RideVoiceState(), state)
    assertNull(app.service)
  }

  @Test
  fun roomEventsReachTheState() {
    join()
    // A second Room joins the same room as rider-2; connect suspends, hence runBlocking.
    val other = LiveKit.create(app.activity).apply { runBlocking { connect(URL, token("rider-2")) } }
    await { state.participantCount == 2 }
    other.disconnect()
    await { state.participantCount == 1 }
    // Cuts rider-1 off for 500 ms: Reconnecting now, and Reconnected when the time is up.
    StandInServer.drop("rider-1", 500)
    assertNotification("Επανασύνδεση στη φωνή... [Σίγαση, Έξοδος]")
    await { state.connection == "connected" }
    StandInServer.remove("rider-1", "removed")
    await { app.service == null && state == RideVoiceState(error = "removed") }
  }

  @Test
  fun theRiderSpeaksOnlyWhileUnmuted() {
    // Two seconds of an 8000-amplitude sine at 48 kHz (RMS about 5660, over StandInServer's
    // speaking level of 500), followed by silence.
    val tone = ByteBuffer.allocate(96_000 * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(96_000) { tone.putShort((8000 * sin(it * 0.06)).toInt().toShort()) }
    app.playMic(tone.array())
    join()
    await { state.voiceDetected && state.activeSpeakerIds == listOf("rider-1") }
    // Muting stops the capture and sends StandInServer null audio, which clears rider-1 from the
    // speakers.
    RideVoiceManager.setMuted(true)
    await { !state.voiceDetected && state.activeSpeakerIds.isEmpty() }
  }

  @Test
  fun theNotificationsStatusAndActions() {
    // Posted without a join; since muted starts true, the first action opens the microphone.
    RideVoiceService.updateNotification(app.activity, RideVoiceState(connection = "connecting"))
    assertNotification("Σύνδεση στη φωνή... [Άνοιγμα μικροφώνου, Έξοδος]")
    join()
    // The first action toggles mute, and the second leaves the ride.
    app.posted()!!.actions[0].actionIntent.send()
    assertNotification("Μικρόφωνο κλειστό [Άνοιγμα μικροφώνου, Έξοδος]")
    app.posted()!!.actions[1].actionIntent.send()
    await { app.service == null && state == RideVoiceState() }
  }

  private companion object {
    const val URL = "ws://localhost:7880"
  }
}
