package com.ixdedex.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixdedex.Event;
import com.ixdedex.MainApplication;

/**
 * Manages starting/stopping the player in the background using a global OS alarm.
 * Single alarm attached to this class. When calling PendingIntent.getBroadcast(...)
 * each time, we always use FLAG_CANCEL_CURRENT so that the previous alarm timer is always
 * canceled when a new timer is requested.
 */
public final class SleepTimerManager {

    private static final String TAG = SleepTimerManager.class.getSimpleName();

    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
    private static final long MILLIS_PER_MINUTE = 1000 * 60;

    private static final long DEFAULT_HOURS = 1;
    private static final long DEFAULT_MINUTES = 30;

    private static final int REQUEST_FIRE = 0;

    private static final String TIMER_PREFS = "com.ixdedex.prefs.sleep_timer";
    private static final String PREF_TIMESTAMP = "timer_timestamp";

    private final Context context;
    private final AlarmManager alarmManager;

    private PendingIntent alarm;
    private long timestampMillis;

    public SleepTimerManager(Context context) {
        this.context = context;

        SharedPreferences prefs = getSharedPreferences();
        // When nothing is saved, the default is one hour thirty minutes from the time this manager
        // is built; this default is not persisted.
        timestampMillis = prefs.getLong(PREF_TIMESTAMP, currentDefaultTimestamp());
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // An alarm armed before the process restarted is found again by its intent, so it shows
        // as active and can be disarmed.
        if (prefs.contains(PREF_TIMESTAMP) && timestampMillis > System.currentTimeMillis()) {
            alarm = PendingIntent.getBroadcast(context, REQUEST_FIRE, newFireIntent(), PendingIntent.FLAG_NO_CREATE);
        }

        // Registers a new receiver each time an instance is built, so building more than one gives
        // several receivers.
        Event.registerReceiver(new SleepTimerBroadcastReceiver(), Event.SLEEP_TIMER_FIRE);
    }

    private static long currentDefaultTimestamp() {
        return System.currentTimeMillis() + toMillis(DEFAULT_HOURS, DEFAULT_MINUTES);
    }

    private static long toMillis(long hours, long minutes) {
        return hours * MILLIS_PER_HOUR + minutes * MILLIS_PER_MINUTE;
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(TIMER_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Restarts the timer for the given hours and minutes from now.
     */
    public void armTimer(int hours, int minutes) {
        timestampMillis = System.currentTimeMillis() + toMillis(hours, minutes);
        // commit writes synchronously, so the timestamp is on disk before the alarm is set.
        getSharedPreferences().edit().putLong(PREF_TIMESTAMP, timestampMillis).commit();

        // A fixed request code together with FLAG_CANCEL_CURRENT replaces any earlier pending
        // alarm from this app.
        alarm = PendingIntent.getBroadcast(context, REQUEST_FIRE, newFireIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device, so changing the clock moves when
        // the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timestampMillis, alarm);
        Event.sendBroadcastSync(Event.newSleepTimerArm(timestampMillis));
    }

    /**
     * The alarm's intent; the same one finds an armed alarm again after a restart.
     */
    private Intent newFireIntent() {
        return Event.newSleepTimerFire().setClass(context, SleepTimerBroadcastReceiver.class);
    }

    public void disarmTimer() {
        // The pending intent goes with the alarm, so a later restart does not find it again.
        alarmManager.cancel(alarm);
        alarm.cancel();
        alarm = null;
        Event.sendBroadcastSync(Event.newSleepTimerDisarm());
    }

    void fireTimer() {
        alarm = null;
        MainApplication.getInstance().stopPlayerService();
    }

    public boolean isActive() {
        return alarm != null;
    }

    private long getOffsetMillis() {
        long now = System.currentTimeMillis();
        // Falls back to the 1:30 default when inactive or when the time has passed; for example,
        // 5,400,000 ms left gives 1 hour and 30 minutes.
        return isActive() && timestampMillis > now ? timestampMillis - now : toMillis(DEFAULT_HOURS, DEFAULT_MINUTES);
    }

    public int getOffsetHours() {
        return (int)(getOffsetMillis() / MILLIS_PER_HOUR);
    }

    public int getOffsetMinutes() {
        // Remainder within the hour; 5,460,000 ms gives 1,860,000 ms, which is 31 minutes, and
        // seconds are dropped.
        return (int)(getOffsetMillis() % MILLIS_PER_HOUR / MILLIS_PER_MINUTE);
    }
}
