/* The alarm screen: the shift, dismiss and, while snoozes are left, snooze. */
package com.example.shiftalarm

import android.app.*
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.*

class AlarmActivity : Activity() {

    private val TAG = "AlarmActivity"

    // Builds the layout in code, so child order is fixed: 0 is the shift text (defaulting to
    // "근무"), 1 is dismiss, and 2 is snooze, added only while repeat > 0. Missing extras default to
    // a 5-minute snooze and 3 repeats.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val snooze = intent.getIntExtra("EXTRA_SNOOZE", 5)
        val repeat = intent.getIntExtra("EXTRA_SNOOZE_REPEAT", 3)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(this).apply { text = intent.getStringExtra("EXTRA_SHIFT") ?: "근무" })
        layout.addView(Button(this).apply { text = "끄기" })
        if (repeat > 0) layout.addView(Button(this).apply { text = "${snooze}분 후 다시 알림" })
        setContentView(layout)

        layout.getChildAt(1).setOnClickListener { stopAlarm() }
        // With no snooze button, getChildAt(2) is null and no listener is attached.
        layout.getChildAt(2)?.setOnClickListener {
            // Copies every extra of this screen's intent and lowers the repeat count by one, so
            // repeat 1 schedules a screen with 0 and no snooze button. A snooze of 10 fires
            // 600,000 ms from now.
            val again = Intent(this, AlarmReceiver::class.java).putExtras(intent)
                .putExtra("EXTRA_SNOOZE_REPEAT", repeat - 1)
            (getSystemService(ALARM_SERVICE) as AlarmManager).setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + snooze * 60_000L,
                PendingIntent.getBroadcast(this, 0, again,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            Log.d(TAG, "스누즈: ${snooze}분 후, 남은 횟수 ${repeat - 1}")
            stopAlarm()
        }
    }

    // Both buttons end here: stopping the service stops the looping sound before the screen
    // closes.
    private fun stopAlarm() {
        stopService(Intent(this, AlarmForegroundService::class.java))
        finish()
    }
}
