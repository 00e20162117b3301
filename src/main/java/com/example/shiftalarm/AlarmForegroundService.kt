/* Rings in the foreground: an ongoing notification with the shift, and the sound until stopped. */
package com.example.shiftalarm

import android.app.*
import android.content.Intent
import android.media.*
import android.net.Uri
import android.util.Log

class AlarmForegroundService : Service() {

    private val TAG = "AlarmForegroundService"
    /**
     * Kept across start commands so a repeated start can release the previous player, and
     * onDestroy can release the current one.
     */
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?) = null

    /**
     * Enters the foreground with an ongoing notification titled by the shift before playback
     * starts; notification id 1 is reused on every start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val shift = intent?.getStringExtra("EXTRA_SHIFT") ?: "근무"
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("alarm", "알람", NotificationManager.IMPORTANCE_HIGH))
        startForeground(1, Notification.Builder(this, "alarm").setContentTitle(shift)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setOngoing(true).build())

        // A missing EXTRA_SOUND falls back to the default alarm ringtone URI.
        val sound = intent?.getStringExtra("EXTRA_SOUND")?.let(Uri::parse)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Releasing first keeps a second start from leaving two looping players.
        player?.release()
        // create can return null, so playback below uses ?. and the notification stays without
        // sound.
        player = MediaPlayer.create(this, sound, null,
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(), 0)
        player?.apply { isLooping = true; start() }
        Log.d(TAG, "알람 시작: $shift, $sound")
        return START_NOT_STICKY
    }

    /**
     * Runs when AlarmActivity calls stopService, which ends the looping sound.
     */
    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }
}
