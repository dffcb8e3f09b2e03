package gr.ixvivan.app.voice

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Singleton owner of the ride-voice LiveKit room. Joining starts
 * [RideVoiceService] as a foreground service; leaving, a failed connect or a
 * disconnect stops it again.
 */
object RideVoiceManager {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. One coroutine runs at a
     * time, so updates from joins, room events and the speech gate never overwrite each other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** Joins and leaves take turns, so a leave while connecting waits for that connect and then releases its room. */
    private val mutex = Mutex()

    private var room: Room? = null
    private var eventsJob: Job? = null
    private var listener: ((RideVoiceState) -> Unit)? = null
    private var appContext: Context? = null
    private var speechGate: SpeechGateAudioBufferCallback? = null

    @Volatile var state: RideVoiceState = RideVoiceState()
        private set

    /** Sets the state listener and immediately hands it the current state. */
    fun setListener(callback: ((RideVoiceState) -> Unit)?) {
        listener = callback
        callback?.invoke(state)
    }

    /** Starts the foreground service and connects to the ride room. No-op if already connecting/connected/reconnecting. */
    fun join(context: Context, rideId: String, serverUrl: String, token: String) {
        // Only these three connection values block a join, so a join after an error or disconnect
        // goes ahead and replaces the old room.
        if (state.connection == "connecting" || state.connection == "connected" || state.connection == "reconnecting") return
        appContext = context.applicationContext
        // Muted stays true until the microphone has actually been enabled after connecting.
        update(RideVoiceState(connection = "connecting", muted = true, rideId = rideId))
        ContextCompat.startForegroundService(context, Intent(context, RideVoiceService::class.java))

        scope.launch {
            mutex.withLock {
                // A Disconnected event does not release its room, so any leftover room is released
                // here before a new one is created.
                releaseRoom()
                val gate = SpeechGateAudioBufferCallback { detected -> scope.launch { updateVoiceDetected(detected) } }
                speechGate = gate
                val audioOptions = AudioOptions(
                    // Hardware noise suppression and echo cancellation; captured buffers
                    // are fed to the speech gate for local voice detection.
                    javaAudioDeviceModuleCustomizer = { builder ->
                        builder.setUseHardwareNoiseSuppressor(true)
                        builder.setUseHardwareAcousticEchoCanceler(true)
                        builder.setAudioBufferCallback(gate)
                    },
                )
                val newRoom = LiveKit.create(
                    appContext = context.applicationContext,
                    overrides = LiveKitOverrides(
                        audioOptions = audioOptions,
                    ),
                )
                room = newRoom
                // Event collection is set up before connect, so the listener can see changes that
                // happen while connecting.
                eventsJob = launch {
                    newRoom.events.events.collect { event ->
                        when (event) {
                            is RoomEvent.Connected -> updateFromRoom("connected")
                            is RoomEvent.Reconnecting -> updateFromRoom("reconnecting")
                            is RoomEvent.Reconnected -> updateFromRoom("connected")
                            is RoomEvent.Disconnected -> {
                                // A remote disconnect resets state, including rideId, but keeps the
                                // room until the next join or leave releases it.
                                update(RideVoiceState(error = event.error?.message))
                                stopService()
                            }
                            is RoomEvent.ParticipantConnected,
                            is RoomEvent.ParticipantDisconnected -> updateFromRoom(state.connection)
                            is RoomEvent.ActiveSpeakersChanged -> {
                                update(state.copy(activeSpeakerIds = event.speakers.mapNotNull { it.identity?.value }))
                            }
                            else -> Unit
                        }
                    }
                }
                try {
                    newRoom.connect(serverUrl, token)
                    newRoom.localParticipant.setMicrophoneEnabled(true)
                    // Muted is passed as false because the microphone was just enabled.
                    updateFromRoom("connected", false)
                } catch (e: Throwable) {
                    releaseRoom()
                    update(RideVoiceState(error = e.message ?: "voice_connection_failed"))
                    stopService()
                }
            }
        }
    }

    fun setMuted(muted: Boolean) {
        // Does nothing when there is no room.
        val currentRoom = room ?: return
        scope.launch {
            try {
                currentRoom.localParticipant.setMicrophoneEnabled(!muted)
                update(state.copy(muted = muted, voiceDetected = false, error = null))
            } catch (e: Throwable) {
                update(state.copy(error = e.message ?: "microphone_update_failed"))
            }
        }
    }

    fun toggleMuted() = setMuted(!state.muted)

    fun leave() {
        scope.launch {
            mutex.withLock {
                releaseRoom()
                update(RideVoiceState())
                stopService()
            }
        }
    }

    private suspend fun releaseRoom() {
        // The collector is cancelled before disconnecting, so this disconnect never sends a
        // Disconnected event through the listener or stops the service twice.
        eventsJob?.cancel()
        eventsJob = null
        val old = room
        room = null
        withContext(Dispatchers.IO) {
            old?.disconnect()
            old?.release()
            speechGate?.close()
            speechGate = null
        }
    }

    private fun updateFromRoom(connection: String, muted: Boolean = state.muted) {
        update(
            state.copy(
                connection = connection,
                muted = muted,
                participantCount = room?.let { it.remoteParticipants.size + 1 } ?: 0,
                error = null,
            ),
        )
    }

    // Locked with RideVoiceService.onCreate, so that its first notification is never posted over a newer one.
    @Synchronized
    private fun update(next: RideVoiceState) {
        state = next
        listener?.invoke(next)
        appContext?.let { RideVoiceService.updateNotification(it, next) }
    }

    private fun updateVoiceDetected(detected: Boolean) {
        // Detection counts only while unmuted and connected.
        val confirmed = detected && !state.muted && state.connection == "connected"
        if (state.voiceDetected == confirmed) return
        // Repeated values are dropped, and this path updates only the listener, not the
        // notification.
        state = state.copy(voiceDetected = confirmed)
        listener?.invoke(state)
    }

    private fun stopService() {
        appContext?.let { it.stopService(Intent(it, RideVoiceService::class.java)) }
    }
}
