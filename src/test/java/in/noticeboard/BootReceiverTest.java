/*
 * Checks under Robolectric how BootReceiver responds to boot, screen-on and its own two alarm
 * broadcasts. It should arm daily RTC_WAKEUP alarms from the HHmm times saved in
 * FlutterSharedPreferences, launch MainActivity only on boot and on the turn-on alarm, and take a
 * wake lock only when the screen is off. storeTimes runs before each test and saves an on time two
 * hours ahead and an off time five hours ahead. Assertions expect those same offsets cut to the
 * minute. The static helpers and constants are also used by MainActivityTest.
 */
package in.noticeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    /**
     * The actions of the intents saved in the two alarms' PendingIntents, which is how alarm()
     * tells the alarms apart.
     */
    static final String TURN_ON = "in.noticeboard.turn_on_auto";
    static final String TURN_OFF = "in.noticeboard.turn_off_auto";
    /**
     * 60 × 60 × 1000 ms; tests shift now by whole hours, so each saved HHmm names a distinct
     * minute.
     */
    static final long HOUR = 3600000;
    private static final long DAY = 24 * HOUR;

    private Application app;
    /**
     * Read once per test, so the saved times and the expected trigger times derive from the same
     * instant.
     */
    private long now;

    @Before
    public void storeTimes() {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        // As the shared_preferences plugin stores them for the Dart side.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.turn_on_time", hhmm(now + 2 * HOUR))
                .putString("flutter.turn_off_time", hhmm(now + 5 * HOUR))
                .commit();
    }

    /**
     * Local time as four digits, e.g. 14:05 becomes "1405", the form passed to scheduleTurnOnAlarm
     * and scheduleTurnOffAlarm.
     */
    static String hhmm(long millis) {
        return new SimpleDateFormat("HHmm").format(new Date(millis));
    }

    /** millis cut to its whole minute, as an HHmm time keeps no seconds. */
    static long minuteOf(long millis) {
        // Example: 90,500 ms minus 90,500 % 60,000 (30,500) gives 60,000, the start of that
        // minute.
        return millis - millis % 60000;
    }

    static ShadowAlarmManager alarms() {
        // The shadow records scheduled alarms instead of waiting for them, so tests can read and
        // fire them.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose saved intent carries the action, or null when none
     * does, which lets tests assert that an alarm is absent.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fire(String action) {
        // Fires the alarm as if its time had come, then idles so the receiver handles it.
        alarms().fireAlarm(alarm(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBothAlarmsArmed() {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(TURN_ON).type);
        assertEquals(minuteOf(now + 2 * HOUR), alarm(TURN_ON).triggerAtTime);
        assertEquals(minuteOf(now + 5 * HOUR), alarm(TURN_OFF).triggerAtTime);
    }

    private void assertLaunched() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // The receiver's launch intent must target MainActivity.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootRebuildsBothAlarmsAndLaunchesTheApp() {
        send(Intent.ACTION_BOOT_COMPLETED);
        assertBothAlarmsArmed();
        assertLaunched();
    }

    @Test
    public void bootBeforeATimeIsSavedArmsTheOtherAndLaunches() {
        // With no on time saved, only the turn-off alarm can be built, but the app still launches.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .remove("flutter.turn_on_time").commit();
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(alarm(TURN_ON));
        assertEquals(minuteOf(now + 5 * HOUR), alarm(TURN_OFF).triggerAtTime);
        assertLaunched();
    }

    @Test
    public void screenOnRebuildsBothAlarmsOnly() {
        send(Intent.ACTION_SCREEN_ON);
        assertBothAlarmsArmed();
        // Screen-on rebuilds the alarms but neither starts an activity nor takes a wake lock.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void turnOnAlarmRearmsAndLaunchesTheApp() {
        BootReceiver.scheduleTurnOnAlarm(app, hhmm(now + 2 * HOUR));
        fire(TURN_ON);
        // The re-armed trigger equals the first one because that time is still ahead today.
        assertEquals(minuteOf(now + 2 * HOUR), alarm(TURN_ON).triggerAtTime);
        assertLaunched();
    }

    @Test
    public void turnOffAlarmRearmsOnly() {
        BootReceiver.scheduleTurnOffAlarm(app, hhmm(now + 5 * HOUR));
        fire(TURN_OFF);
        assertEquals(minuteOf(now + 5 * HOUR), alarm(TURN_OFF).triggerAtTime);
        assertNull(alarm(TURN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void timePassedTodayRollsToTomorrow() {
        // Times two hours back have already passed today, so each alarm moves one DAY on: at
        // 10:30, "0830" is set for 08:30 tomorrow.
        BootReceiver.scheduleTurnOnAlarm(app, hhmm(now - 2 * HOUR));
        BootReceiver.scheduleTurnOffAlarm(app, hhmm(now - 2 * HOUR));
        assertEquals(minuteOf(now - 2 * HOUR + DAY), alarm(TURN_ON).triggerAtTime);
        assertEquals(minuteOf(now - 2 * HOUR + DAY), alarm(TURN_OFF).triggerAtTime);
    }

    @Test
    public void wakesTheScreenOnlyWhenItIsOff() {
        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        // An interactive screen needs no wake lock; only the non-interactive boot below must take
        // and hold one.
        power.setIsInteractive(true);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        power.setIsInteractive(false);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void launchesWithTheLeanbackIntentOnATelevision() {
        send(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));

        // The television qualifier switches the UI mode, and the launch intent must then use the
        // leanback launcher category.
        RuntimeEnvironment.setQualifiers("+television");
        send(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }
}
