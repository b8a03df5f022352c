/*
 * Keeps two daily wake-up alarms, one for turning the board on and one for turning it off, and
 * reacts when they fire. Times arrive as HHmm strings, either from the Flutter side through the
 * schedule methods or from the shared preferences file that onReceive and processEvent read. Each
 * schedule call cancels the matching pending alarm and sets a new one for the next time that clock
 * time comes round, so a call replaces an alarm rather than adding one. When an alarm fires,
 * processEvent books the next day's alarm, and the turn-on path also wakes the screen and launches
 * the app.
 */
package in.noticeboard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * Action strings that mark this receiver's own alarm broadcasts. Both alarms use the same
     * request code, so these actions are what keep their PendingIntents apart.
     */
    private static final String ACTION_TURN_OFF_AUTO = "in.noticeboard.turn_off_auto";
    private static final String ACTION_TURN_ON_AUTO = "in.noticeboard.turn_on_auto";
    private static final int ALARM_REQUEST_CODE_OFF = 10232;
    private static final int ALARM_REQUEST_CODE_ON = 10232;
    private Context mContext;
    private boolean mScreenOnListener = false;

    /**
     * Entry point for system broadcasts and for this receiver's own alarms. Alarm actions go
     * straight to processEvent, which reschedules and acts. Any other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Log.e("HERE","RECEIVED"+intent.getAction());
        // Boot clears all alarms, so both are rebuilt here from the stored preferences. A key that
        // holds no time yet leaves its alarm unset. For ACTION_SCREEN_ON,
        // processEvent matches none of its branches, so only the rescheduling takes effect.
        if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {
            // This is the file the Flutter shared_preferences plugin uses, where keys set from
            // Dart carry the flutter. prefix.
            SharedPreferences prefs = context.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE);
            String turnOnTime = prefs.getString("flutter.turn_on_time", null);
            String turnOffTime = prefs.getString("flutter.turn_off_time", null);
            scheduleTurnOnAlarm(context, turnOnTime);
            scheduleTurnOffAlarm(context, turnOffTime);
            // On boot, processEvent schedules the turn-on alarm a second time, which only replaces
            // the one just set, and then wakes the screen and opens the app.
            processEvent(context, intent);
        }

        else {
            if (intent.getAction() != null && intent.getAction().equals(ACTION_TURN_ON_AUTO)){
                processEvent(context, intent);
            } else if (intent.getAction() != null && intent.getAction().equals(ACTION_TURN_OFF_AUTO)){
                processEvent(context, intent);
            }
        }
    }

    /**
     * Expects at least four digits, as HHmm. Example: "0730" becomes "7:30:00" and is combined
     * with today's date in the default time zone. Non-digit input throws NumberFormatException,
     * which is not caught here. A null time, as before one is saved, schedules nothing.
     */
    public static void scheduleTurnOnAlarm(Context context, String turnOnTime) {
        if (turnOnTime == null) return;
        String timeString = Integer.parseInt(turnOnTime.substring(0, 2)) + ":" + Integer.parseInt(turnOnTime.substring(2, 4)) + ":00";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        Log.e("HERE", "INVOKED 1");
        try {
            Date parsedDate = format.parse(dateFormat.format(date) + " at " + timeString);
            Date now = new Date();
            // If the time has already passed today, it moves to tomorrow. For example, at 08:00 a
            // "0730" time parses to today at 07:30, which is before now, so the alarm lands at
            // 07:30 tomorrow.
            if (parsedDate.before(now)) {
                Calendar c = Calendar.getInstance();
                c.setTime(parsedDate);
                c.add(Calendar.DATE, 1);
                parsedDate = c.getTime();
            }
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context.getApplicationContext(), BootReceiver.class);
            alarmIntent.setAction(ACTION_TURN_ON_AUTO);
            // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this action and request
            // code, so the cancel below removes any alarm set earlier.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), ALARM_REQUEST_CODE_ON, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.cancel(pendingIntent);
            // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze, though the system
            // may delay it. Older versions get an exact alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, parsedDate.getTime(), pendingIntent);
                Log.e("HERE", "INVOKED 2");
            } else {
                manager.setExact(AlarmManager.RTC_WAKEUP, parsedDate.getTime(), pendingIntent);
            }
            Log.e("HERE", "INVOKED 2");
            Log.e("HERE", parsedDate.toString());
        } catch (ParseException e) {
            Log.e("HERE", "INVOKED 3");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending turn-on alarm without touching the stored time. While the preference
     * still holds a value, the next boot or screen-on schedules the alarm again.
     */
    public static void cancelTurnOnAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Must match the scheduled intent (component and action) for the cancel to take effect
        Intent alarmIntent = new Intent(context.getApplicationContext(), BootReceiver.class);
        alarmIntent.setAction(ACTION_TURN_ON_AUTO);
        manager.cancel(PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE_ON, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Follows the same steps as scheduleTurnOnAlarm, for the off alarm. Example: "2215" gives
     * "22:15:00"; at 21:00 the alarm stays today, and at 23:00 it moves to tomorrow. Input shorter
     * than four characters throws StringIndexOutOfBoundsException from substring, and a null time
     * schedules nothing.
     */
    public static void scheduleTurnOffAlarm(Context context, String turnOffTime) {
        if (turnOffTime == null) return;
        String timeString = Integer.parseInt(turnOffTime.substring(0, 2)) + ":" + Integer.parseInt(turnOffTime.substring(2, 4)) + ":00";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        try {
            Date parsedDate = format.parse(dateFormat.format(date) + " at " + timeString);
            Date now = new Date();
            if (parsedDate.before(now)) {
                Calendar c = Calendar.getInstance();
                c.setTime(parsedDate);
                c.add(Calendar.DATE, 1);
                parsedDate = c.getTime();
            }
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context.getApplicationContext(), BootReceiver.class);
            alarmIntent.setAction(ACTION_TURN_OFF_AUTO);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), ALARM_REQUEST_CODE_OFF, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, parsedDate.getTime(), pendingIntent);
            } else {
                manager.setExact(AlarmManager.RTC_WAKEUP, parsedDate.getTime(), pendingIntent);
            }
            Log.e("HERE", "INVOKED 2");
            Log.e("HERE", parsedDate.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the turn-off alarm while leaving the stored time in place, so boot or screen-on
     * brings the alarm back while a value is saved.
     */
    public static void cancelTurnOffAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Must match the scheduled intent (component and action) for the cancel to take effect
        Intent alarmIntent = new Intent(context.getApplicationContext(), BootReceiver.class);
        alarmIntent.setAction(ACTION_TURN_OFF_AUTO);
        manager.cancel(PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE_ON, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Acts on a fired alarm or a boot. The action must be non-null because it is compared with
     * equals without a check; onReceive checks this before calling. Preferences are read again
     * here so the next alarm uses the latest saved time.
     */
    public static void processEvent(Context context, Intent intent) {
        Log.e(TAG, "Received intent");
        Log.e(TAG, intent.toString());
        SharedPreferences prefs = context.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
        String turnOnTime = prefs.getString("flutter.turn_on_time", null);
        String turnOffTime = prefs.getString("flutter.turn_off_time", null);
        if (intent.getAction().equals(ACTION_TURN_ON_AUTO) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Tomorrow's turn-on is booked first, so the cycle continues even if the launch below
            // throws.
            scheduleTurnOnAlarm(context, turnOnTime);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isInteractive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
            // Runs only when the screen is off. The full wake lock with ACQUIRE_CAUSES_WAKEUP
            // turns the screen on, ON_AFTER_RELEASE keeps it lit a little longer after release,
            // and the partial lock keeps the CPU running. Both locks use a 100000 ms timeout,
            // after which the system releases them.
            if (!isInteractive) {
                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "noticeBoard:AutoTurnOnLock");
                wl.acquire(100000);
                PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "noticeBoard:AutoTurnOnCPULock");
                wl_cpu.acquire(100000);
            }
            // Television devices start through this package's leanback launcher entry; other
            // devices use its normal launcher entry.
            Intent launchIntent = null;
            if (checkIsTelevision(context))
                launchIntent = context.getPackageManager().getLeanbackLaunchIntentForPackage("in.noticeboard");
            else
                launchIntent = context.getPackageManager().getLaunchIntentForPackage("in.noticeboard");
            try {
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Couldn't start Notice Board", Toast.LENGTH_SHORT).show();
            }
        } else if (intent.getAction().equals(ACTION_TURN_OFF_AUTO)) {
            // The turn-off path only books the next day's turn-off alarm. Nothing in this method
            // changes the screen or the app.
            scheduleTurnOffAlarm(context, turnOffTime);
        }
    }

    /**
     * Masks the current configuration's uiMode down to its type bits and compares them with the
     * television type.
     */
    private static boolean checkIsTelevision(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        if ((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return false;
    }
}
