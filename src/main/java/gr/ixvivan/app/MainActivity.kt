/*
 * Registers RideVoicePlugin before super.onCreate, where Capacitor builds its bridge from the
 * plugins registered so far.
 */
package gr.ixvivan.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import gr.ixvivan.app.voice.RideVoicePlugin

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    registerPlugin(RideVoicePlugin::class.java)
    super.onCreate(savedInstanceState)
  }
}
