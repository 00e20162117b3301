/*
 * Receives alarm broadcasts and routes them. A custom alarm that carries both an alarm id and a
 * unique id goes to onReceiveCustomAlarm on an IO coroutine. Every other broadcast goes to
 * startAlarm. That method takes a wake lock, starts AlarmForegroundService, opens AlarmActivity
 * with the same shift, sound and snooze extras, and schedules the lock's release on the main
 * looper five seconds later.
 */
package com.example.shiftalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {

    private val TAG = "AlarmReceiver"

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "===== 알람 수신 (Receiver) =====")

        // -1 marks a missing id; a null intent yields -1 and false, so it falls through to
        // startAlarm.
        val receivedAlarmId = intent?.getIntExtra("EXTRA_ALARM_ID", -1) ?: -1
        val isCustomAlarm = intent?.getBooleanExtra("EXTRA_IS_CUSTOM", false) ?: false

        if (isCustomAlarm && receivedAlarmId != -1) {
            val uniqueId = intent?.getIntExtra("EXTRA_UNIQUE_ID", -1) ?: -1
            // A custom alarm without a unique id also falls back to startAlarm below.
            if (uniqueId != -1) {
                val scope = CoroutineScope(Dispatchers.IO)
                // Keeps the broadcast open until the coroutine ends.
                val pendingResult = goAsync()
                scope.launch {
                    // 사용자 지정 알람의 상세 처리
                    try {
                        onReceiveCustomAlarm(context, this@AlarmReceiver, uniqueId, scope, intent)
                    } finally {
                        pendingResult.finish()
                    }
                }
                // Returning here keeps the custom path from also running startAlarm.
                return
            }
        }
        startAlarm(context, intent)
    }

    internal fun startAlarm(context: Context, intent: Intent?) {
        // 1. WakeLock 획득: 기기의 CPU가 잠드는 것을 막아 알람 실행을 보장
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "ShiftAlarm::AlarmWakeLock"
        )

        // 30초 동안 잠금을 유지
        wakeLock.acquire(30000L)

        try {
            // 2. Foreground Service 실행
            val serviceIntent = Intent(context, AlarmForegroundService::class.java).apply {
                // Missing extras fall back to "근무", a snooze of 5 and a repeat count of 3; the
                // activity intent below repeats these defaults so both components get matching
                // values.
                putExtra("EXTRA_SHIFT", intent?.getStringExtra("EXTRA_SHIFT") ?: "근무")
                putExtra("EXTRA_SOUND", intent?.getStringExtra("EXTRA_SOUND"))
                putExtra("EXTRA_SNOOZE", intent?.getIntExtra("EXTRA_SNOOZE", 5) ?: 5) // 스누즈 간격 전달
                putExtra("EXTRA_SNOOZE_REPEAT", intent?.getIntExtra("EXTRA_SNOOZE_REPEAT", 3) ?: 3)
            }
            context.startForegroundService(serviceIntent)

            // 3. AlarmActivity 실행
            val activityIntent = Intent(context, AlarmActivity::class.java).apply {
                putExtra("EXTRA_SHIFT", intent?.getStringExtra("EXTRA_SHIFT") ?: "근무")
                putExtra("EXTRA_SOUND", intent?.getStringExtra("EXTRA_SOUND"))
                putExtra("EXTRA_SNOOZE", intent?.getIntExtra("EXTRA_SNOOZE", 5) ?: 5)
                putExtra("EXTRA_SNOOZE_REPEAT", intent?.getIntExtra("EXTRA_SNOOZE_REPEAT", 3) ?: 3)

                // NEW_TASK is required to start an activity from a receiver context, which has no
                // task of its own.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            }

            context.startActivity(activityIntent)
            Log.d(TAG, "AlarmActivity 실행 완료")

        } catch (e: Exception) {
            Log.e(TAG, "알람 실행 실패", e)
        } finally {
            // 5초 뒤에 WakeLock 해제
            Handler(Looper.getMainLooper()).postDelayed({
                if (wakeLock.isHeld) wakeLock.release()
            }, 5000)
        }
    }
}

fun onReceiveCustomAlarm(context: Context, receiver: AlarmReceiver, uniqueId: Int, scope: CoroutineScope, intent: Intent?) {
    Log.d("AlarmReceiver", "사용자 지정 알람 수신: $uniqueId")
    receiver.startAlarm(context, intent)
    scope.cancel()
}
