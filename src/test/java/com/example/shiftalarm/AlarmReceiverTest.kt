/* Alarm broadcasts to the AlarmReceiver that the manifest registers, the service and the screen. */
package com.example.shiftalarm

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    val app = RuntimeEnvironment.getApplication()
    val main = shadowOf(Looper.getMainLooper())
    /**
     * Receiver intent with shift "야간" and a 10-minute snooze but no repeat count.
     */
    fun alarm() = Intent(app, AlarmReceiver::class.java).putExtra("EXTRA_SHIFT", "야간").putExtra("EXTRA_SNOOZE", 10)

    /**
     * Runs the main looper, then polls up to 100 times at 50 ms, about 5 s, because the receiver
     * may finish asynchronously. Consumes the started intent and asserts it targets AlarmActivity.
     */
    fun opened(): Intent {
        main.idle()
        for (i in 1..100) if (shadowOf(app).peekNextStartedActivity() == null) Thread.sleep(50)
        return shadowOf(app).nextStartedActivity.also { assertEquals(AlarmActivity::class.java.name, it.component!!.className) }
    }

    @Test fun broadcastRings() {
        app.sendBroadcast(alarm())
        assertEquals(10, opened().getIntExtra("EXTRA_SNOOZE", 0))
        // A broadcast with no extras must still open the screen with the default shift "근무".
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        assertEquals("근무", opened().getStringExtra("EXTRA_SHIFT"))
        // The wake lock must be held right after the broadcast and released once 5 seconds of
        // main-looper time pass.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        main.idleFor(Duration.ofSeconds(5))
        assertFalse(lock.isHeld)
    }

    @Test fun customAlarmRings() {
        app.sendBroadcast(alarm().putExtra("EXTRA_IS_CUSTOM", true).putExtra("EXTRA_ALARM_ID", 7).putExtra("EXTRA_UNIQUE_ID", 70))
        assertEquals("야간", opened().getStringExtra("EXTRA_SHIFT"))
        // Checks that the first registered receiver took the asynchronous path for a custom alarm.
        assertTrue(shadowOf(shadowOf(app).registeredReceivers[0].broadcastReceiver).wentAsync())
    }

    @Test fun serviceRingsInForeground() {
        // Starts the service directly with alarm(); its foreground notification title must equal
        // the shift extra.
        val service = Robolectric.buildService(AlarmForegroundService::class.java, alarm()).create().startCommand(0, 1).get()
        assertEquals("야간", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    }

    @Test fun screenSnoozesThenDismisses() {
        // Repeat 1 makes the snooze button exist at child index 2.
        var screen = Robolectric.buildActivity(AlarmActivity::class.java, alarm().putExtra("EXTRA_SNOOZE_REPEAT", 1)).setup().get()
        (shadowOf(screen).contentView as ViewGroup).getChildAt(2).performClick()
        assertNotNull(shadowOf(app).nextStoppedService)
        assertTrue(screen.isFinishing)
        val next = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Snooze 10 means 600,000 ms ahead, with 1,000 ms of tolerance for elapsed time.
        assertEquals(System.currentTimeMillis() + 600_000.0, next.triggerAtMs.toDouble(), 1000.0)
        // The screen rebuilt from the scheduled intent gets repeat 0, so it has only the text and
        // dismiss views.
        screen = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(next.operation).savedIntent).setup().get()
        val views = shadowOf(screen).contentView as ViewGroup
        assertEquals(2, views.childCount)
        views.getChildAt(1).performClick()
        assertTrue(screen.isFinishing)
    }
}
