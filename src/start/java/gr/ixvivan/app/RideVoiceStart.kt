package gr.ixvivan.app

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.getcapacitor.MessageHandler
import gr.ixvivan.app.voice.RideVoiceService
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWebView

/**
 * The start: runs the app under Robolectric and calls RideVoice as the web layer does, one JSON a line from the file
 * -Dcalls; -Dmic plays a 48 kHz 16-bit mono PCM WAV as the microphone, -Ddeny=true denies the permission request.
 * Prints each call, every reply and event that comes back, and the ongoing notification.
 */
@RunWith(RobolectricTestRunner::class)
class RideVoiceStart {
  @Test
  fun start() {
    val app = RideVoiceApp(allow = System.getProperty("deny") != "true")
    System.getProperty("mic")?.let { path ->
      val wav = File(path).readBytes()
      app.playMic(wav.copyOfRange(String(wav, Charsets.ISO_8859_1).indexOf("data") + 8, wav.size))
    }
    File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
      println("> $line")
      app.call(line).forEach { println("< $it") }
      println("notification: ${app.notification()}")
    }
  }
}

/** The app as Android runs it (the activity, the permission answer, the service) and its web layer calls it. */
class RideVoiceApp(private val allow: Boolean = true) {
  val controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  private val webView: android.webkit.WebView
  private val bridge: MessageHandler
  var service: ServiceController<RideVoiceService>? = null
    private set
  private var answered: Any? = null
  private val seen = mutableListOf<String>()
  private var lastJs: String? = null
  private var callbackId = 0

  init {
    ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.0" })
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    webView = activity.bridge.webView
    bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
  }

  /**
   * Posts a call, {"methodName": …, "options": {…}}, waits for its reply (addListener has none until an event) and
   * [done], then until all goes quiet, and returns what came back meanwhile.
   */
  fun call(json: String, done: () -> Boolean = { true }): List<String> {
    val message = JSONObject(json).put("pluginId", "RideVoice").put("callbackId", "${++callbackId}")
    if (!message.has("options")) message.put("options", JSONObject())
    val from = seen.size
    bridge.postMessage(message.toString())
    val replied = { message["methodName"] == "addListener" || seen.drop(from).any { "\"callbackId\":\"$callbackId\"" in it } }
    pump(10_000) { replied() && done() }
    pump()
    return seen.drop(from)
  }

  /** Runs the main looper and Android's part until [done], or until nothing has happened for [quietMs]. */
  fun pump(quietMs: Long = 300, done: () -> Boolean = { false }) {
    val looper = shadowOf(Looper.getMainLooper())
    var lastActive = System.currentTimeMillis()
    while (!done() && System.currentTimeMillis() - lastActive < quietMs) {
      if (looper.isIdle && !answerPermission() && !runService()) {
        Thread.sleep(5)
        continue
      }
      lastActive = System.currentTimeMillis()
      if (!looper.isIdle) looper.runOneTask()
      val js = shadowOf(webView).lastEvaluatedJavascript
      if (js !== lastJs) seen += js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")").also { lastJs = js }
    }
  }

  /** Feeds [pcm] (16-bit mono, 48 kHz) to the microphone, then silence. */
  fun playMic(pcm: ByteArray) {
    var at = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
        val n = minOf(size, buffer.remaining())
        repeat(n) { buffer.put(if (at < pcm.size) pcm[at++] else 0) }
        return n
      }
    })
  }

  fun posted(): Notification? = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

  /** The ongoing notification's text and action titles, or null when none shows. */
  fun notification() = posted()?.let { "${it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)} ${it.actions.map { a -> a.title }}" }

  private fun answerPermission(): Boolean {
    val request = shadowOf(activity).lastRequestedPermission
    if (request == null || request === answered) return false
    answered = request
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    if (allow) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { result })
    return true
  }

  /** Android's part for the service: it starts, takes each command, and stops. */
  private fun runService(): Boolean {
    val app = shadowOf(activity.application)
    app.nextStartedService?.let { intent ->
      val controller = service ?: Robolectric.buildService(RideVoiceService::class.java, intent).create()
      service = controller.withIntent(intent).startCommand(0, 0)
      return true
    }
    if (app.nextStoppedService == null) return false
    service?.destroy()
    service = null
    return true
  }
}
