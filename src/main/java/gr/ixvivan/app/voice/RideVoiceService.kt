/*
 * Runs a foreground service whose ongoing, low-importance notification shows the ride voice status
 * and offers mute and leave actions. onCreate creates the channel and calls startForeground with a
 * notification built from RideVoiceManager's current state, while holding the manager object's
 * monitor. Both actions are PendingIntents that start this service again with an action string,
 * and onStartCommand passes that action to the manager. updateNotification reposts under the same
 * id as the state changes, and it stops posting once the state is disconnected.
 */
package gr.ixvivan.app.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import gr.ixvivan.app.MainActivity
import gr.ixvivan.app.R

class RideVoiceService : Service() {

  override fun onCreate() {
    super.onCreate()
    createChannel(this)
    synchronized(RideVoiceManager) {
      // The monitor is the RideVoiceManager object itself, held while its state is read for the
      // first notification.
      startForeground(NOTIFICATION_ID, buildNotification(this, RideVoiceManager.state))
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_TOGGLE_MUTE -> RideVoiceManager.toggleMuted()
      ACTION_LEAVE -> RideVoiceManager.leave()
    }
    // If the process is killed, the system does not recreate this service.
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val CHANNEL_ID = "ride_voice"
    /**
     * startForeground and updateNotification share this id, so an update replaces the foreground
     * notification instead of adding a second one.
     */
    private const val NOTIFICATION_ID = 4107
    private const val ACTION_TOGGLE_MUTE = "gr.ixvivan.app.voice.TOGGLE_MUTE"
    private const val ACTION_LEAVE = "gr.ixvivan.app.voice.LEAVE"

    fun updateNotification(context: Context, state: RideVoiceState) {
      // Once the state is disconnected, nothing is posted, so a late update cannot bring the
      // notification back.
      if (state.connection == "disconnected") return
      createChannel(context)
      NotificationManagerCompat.from(context).notify(
          NOTIFICATION_ID,
          buildNotification(context, state),
      )
    }

    private fun createChannel(context: Context) {
      // Channels exist only from API 26; below that, the builder's channel id is ignored.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val manager = context.getSystemService(NotificationManager::class.java)
      val channel = NotificationChannel(
          CHANNEL_ID,
          "Live βόλτα - φωνή",
          NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Μόνιμη ένδειξη όταν συμμετέχεις στη φωνή μιας Live Βόλτας"
        // No sound for status changes; together with setOnlyAlertOnce, each repost stays silent.
        setSound(null, null)
      }
      manager.createNotificationChannel(channel)
    }

    private fun buildNotification(context: Context, state: RideVoiceState): Notification {
      val openIntent = Intent(context, MainActivity::class.java).apply {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      }
      val contentIntent = PendingIntent.getActivity(
          context,
          0,
          openIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      // Request codes 0, 1 and 2 keep the three PendingIntents apart, so FLAG_UPDATE_CURRENT never
      // overwrites one with another.
      val muteIntent = PendingIntent.getService(
          context,
          1,
          Intent(context, RideVoiceService::class.java).setAction(ACTION_TOGGLE_MUTE),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val leaveIntent = PendingIntent.getService(
          context,
          2,
          Intent(context, RideVoiceService::class.java).setAction(ACTION_LEAVE),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      // Order matters here: connecting and reconnecting win even when muted. A connected and muted
      // state reads "Μικρόφωνο κλειστό". Any other connection value that is not muted, errors
      // included, reads as active.
      val status = when {
        state.connection == "connecting" -> "Σύνδεση στη φωνή..."
        state.connection == "reconnecting" -> "Επανασύνδεση στη φωνή..."
        state.muted -> "Μικρόφωνο κλειστό"
        else -> "Η φωνή είναι ενεργή"
      }
      return NotificationCompat.Builder(context, CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_stat_ixvivan)
          .setContentTitle("Sunday Riders - Live Βόλτα")
          .setContentText(status)
          .setContentIntent(contentIntent)
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setCategory(NotificationCompat.CATEGORY_CALL)
          .addAction(0, if (state.muted) "Άνοιγμα μικροφώνου" else "Σίγαση", muteIntent)
          .addAction(0, "Έξοδος", leaveIntent)
          .build()
    }
  }
}
