/* Alarm broadcasts to the AlarmReceiver that the manifest registers, the service and the screen. */
package com.example.shiftalarm

import android.app.*
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    val app = RuntimeEnvironment.getApplication()
    val main = shadowOf(Looper.getMainLooper())
    fun alarm(shift: String) = Intent(app, AlarmReceiver::class.java).putExtra("EXTRA_SHIFT", shift).putExtra("EXTRA_SNOOZE", 10)

    fun opened(): Intent {
        main.idle()
        for (i in 1..100) if (shadowOf(app).peekNextStartedActivity() == null) Thread.sleep(50)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, screen.component!!.className)
        return screen
    }

    @Test fun broadcastRings() {
        app.sendBroadcast(alarm("주간"))
        val screen = opened()
        assertEquals("주간" to 10, screen.getStringExtra("EXTRA_SHIFT") to screen.getIntExtra("EXTRA_SNOOZE", 0))
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        assertEquals("근무", opened().getStringExtra("EXTRA_SHIFT"))
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        main.idleFor(Duration.ofSeconds(5))
        assertFalse(lock.isHeld)
    }

    @Test fun customAlarmRings() {
        val custom = alarm("야간").putExtra("EXTRA_IS_CUSTOM", true).putExtra("EXTRA_ALARM_ID", 7)
        app.sendBroadcast(Intent(custom).putExtra("EXTRA_UNIQUE_ID", 70))
        assertEquals("야간", opened().getStringExtra("EXTRA_SHIFT"))
    }

    @Test fun serviceRingsInForeground() {
        val service = Robolectric.buildService(AlarmForegroundService::class.java, alarm("야간")).create().startCommand(0, 1).get()
        assertEquals("야간", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    }

    fun screen(intent: Intent): Pair<AlarmActivity, ViewGroup> {
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
        return screen to screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    }

    @Test fun screenSnoozesThenDismisses() {
        val (first, views) = screen(alarm("주간").putExtra("EXTRA_SNOOZE_REPEAT", 1))
        assertEquals("주간", (views.getChildAt(0) as TextView).text)
        views.getChildAt(2).performClick()
        assertNotNull(shadowOf(app).nextStoppedService)
        assertTrue(first.isFinishing)
        val next = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(System.currentTimeMillis() + 600_000.0, next.triggerAtMs.toDouble(), 1000.0)
        val (last, lastViews) = screen(shadowOf(next.operation).savedIntent)
        assertEquals(2, lastViews.childCount)
        lastViews.getChildAt(1).performClick()
        assertTrue(last.isFinishing)
    }
}
