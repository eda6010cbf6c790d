package app.timing

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.lansaria.access.key.TimeKey
import org.lansaria.time_key.alarm.TimeKeyAlarmReceiver

class TimeKeyTimer(private val context: Context, private val timeKey: TimeKey) : TimingService {

    private val alarmManager: AlarmManager
        get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * A start already passed is not announced again; an end already passed fires at once, so the
     * receiver removes the expired key.
     */
    override fun schedule() {
        if (timeKey.dateFrom.time > System.currentTimeMillis()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeKey.dateFrom.time, alarm(TimeKeyAlarmReceiver.ACTION_START))
        }
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeKey.dateTill.time, alarm(TimeKeyAlarmReceiver.ACTION_END))
    }

    override fun cancel() {
        alarmManager.cancel(alarm(TimeKeyAlarmReceiver.ACTION_START))
        alarmManager.cancel(alarm(TimeKeyAlarmReceiver.ACTION_END))
    }

    /**
     * Action and key id in the data URI keep the alarms of different keys apart.
     */
    private fun alarm(action: String): PendingIntent {
        val intent = Intent(context, TimeKeyAlarmReceiver::class.java)
            .setAction(action)
            .setData(Uri.fromParts(TimeKeyAlarmReceiver.SCHEME, timeKey.id, null))

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
