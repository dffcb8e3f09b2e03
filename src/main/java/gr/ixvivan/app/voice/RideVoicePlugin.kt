/*
 * Exposes ride voice chat to the web layer through Capacitor, passing join, leave, setMuted and
 * getState on to RideVoiceManager and turning each state into JSON with toJsObject. Join first
 * checks the permission alias for the running Android version. If it is not granted, join requests
 * it and resumes in voicePermissionCallback. It then checks rideId, token and serverUrl before
 * joining and resolving with the current state. While loaded, the plugin gives RideVoiceManager a
 * listener that sends each state change to the web side as a "voiceStateChanged" event, and
 * destroy removes it.
 */
package gr.ixvivan.app.voice

import android.Manifest
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

@CapacitorPlugin(
  name = "RideVoice",
  permissions = [
      Permission(
          alias = "voice",
          strings = [
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.BLUETOOTH_CONNECT,
          ],
      ),
      // Android before 12 has no Bluetooth connect permission to grant, so there the microphone alone is asked for.
      Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO]),
  ],
)
class RideVoicePlugin : Plugin() {
  /**
   * Evaluated on every access, so API 31 and later checks and requests "voice", while older
   * versions use "microphone".
   */
  private val voiceAlias get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "voice" else "microphone"

  override fun load() {
    RideVoiceManager.setListener { state ->
      activity?.runOnUiThread {
        // Runs on the UI thread; if there is no activity, the lambda is skipped and that event is
        // lost.
        notifyListeners("voiceStateChanged", state.toJsObject())
      }
    }
  }

  override fun handleOnDestroy() {
    // Cleared before super so that later state changes are no longer sent through this plugin.
    RideVoiceManager.setListener(null)
    super.handleOnDestroy()
  }

  @PluginMethod
  fun join(call: PluginCall) {
    if (getPermissionState(voiceAlias) != PermissionState.GRANTED) {
      // The pending call resumes in the method named by this string, so renaming
      // voicePermissionCallback needs this string changed too.
      requestPermissionForAlias(voiceAlias, call, "voicePermissionCallback")
      return
    }
    joinAfterPermission(call)
  }

  @PermissionCallback
  private fun voicePermissionCallback(call: PluginCall) {
    // Any state other than granted rejects, including a dismissed prompt. From Android 12 the alias
    // covers both the microphone and Bluetooth connect.
    if (getPermissionState(voiceAlias) != PermissionState.GRANTED) {
      call.reject("microphone_permission_denied")
      return
    }
    joinAfterPermission(call)
  }

  private fun joinAfterPermission(call: PluginCall) {
    val rideId = call.getString("rideId")
    val token = call.getString("token")
    val serverUrl = call.getString("serverUrl")
    // Missing, empty or whitespace-only values reject before the manager is touched.
    if (rideId.isNullOrBlank() || token.isNullOrBlank() || serverUrl.isNullOrBlank()) {
      call.reject("invalid_voice_join_request")
      return
    }
    RideVoiceManager.join(context, rideId, serverUrl, token)
    // Resolves with the state as read right after join returns; later changes reach the web side
    // only as voiceStateChanged events.
    call.resolve(RideVoiceManager.state.toJsObject())
  }

  @PluginMethod
  fun leave(call: PluginCall) {
    RideVoiceManager.leave()
    call.resolve()
  }

  @PluginMethod
  fun setMuted(call: PluginCall) {
    val muted = call.getBoolean("muted")
    if (muted == null) {
      call.reject("muted_is_required")
      return
    }
    RideVoiceManager.setMuted(muted)
    call.resolve()
  }

  @PluginMethod
  fun getState(call: PluginCall) {
    call.resolve(RideVoiceManager.state.toJsObject())
  }

}

/**
 * Builds the payload for both resolves and events; activeSpeakerIds becomes a JSON array, and
 * rideId and error are put even when null.
 */
private fun RideVoiceState.toJsObject(): JSObject =
    JSObject().apply {
      put("connection", connection)
      put("muted", muted)
      put("voiceDetected", voiceDetected)
      put("participantCount", participantCount)
      put("activeSpeakerIds", JSArray(activeSpeakerIds))
      put("rideId", rideId)
      put("error", error)
    }
