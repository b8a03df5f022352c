/*
 * Starts MainActivity as a launcher would and plays the Dart side by invoking methods on the
 * "in.noticeboard" channel. The engine's DartExecutor hands each call straight to the handler
 * MainActivity registered. Every reply goes into replies in arrival order, so tests read a call's
 * reply by its position. The tests cover the overlay permission check and request, the local
 * finish broadcast, and arming or cancelling the turn-on and turn-off alarms. The alarm helpers
 * come from BootReceiverTest.
 */
package in.noticeboard;

import static in.noticeboard.BootReceiverTest.HOUR;
import static in.noticeboard.BootReceiverTest.TURN_OFF;
import static in.noticeboard.BootReceiverTest.TURN_ON;
import static in.noticeboard.BootReceiverTest.alarm;
import static in.noticeboard.BootReceiverTest.hhmm;
import static in.noticeboard.BootReceiverTest.minuteOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Intent launch;
    private MainActivity activity;
    private final List<Object> replies = new ArrayList<>();

    @Before
    public void startAsALauncherDoes() {
        // Resolves the manifest's launcher activity; the first test checks that it is
        // MainActivity.
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("in.noticeboard");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Replies are recorded only when the handler calls success; a handler that defers its answer
     * leaves replies unchanged until later.
     */
    private void call(String method, Object arguments) {
        activity.getFlutterEngine().getDartExecutor().invokeMethod("in.noticeboard",
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        replies.add(result);
                    }
                });
    }

    @Test
    public void startsTheAppAndAnswersOnTheChannel() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Application here is the class in this package, since android.app.Application is not
        // imported.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        call("checkOverlayPermission", null);
        // A single call must produce exactly one reply.
        assertEquals(1, replies.size());
    }

    @Test
    public void checkOverlayPermissionRepliesWhetherAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        call("checkOverlayPermission", null);
        assertEquals(true, replies.get(0));
    }

    @Test
    public void requestOverlayPermissionWhileNotAllowedAnswersFromTheSettingsResult() {
        call("requestOverlayPermission", null);
        // While overlays are not allowed the reply waits for the settings screen's result rather
        // than coming at once.
        assertTrue(replies.isEmpty());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The request opens the TV settings package with request code 0, which the result below is
        // matched against.
        assertEquals("com.android.tv.settings", settings.intent.getComponent().getPackageName());
        assertEquals(0, settings.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // Delivering the result once overlays are allowed must answer the pending call with true
        // and store flutter.overlay_perm where the Dart side's preferences read it.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(true, replies.get(0));
        assertTrue(activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("flutter.overlay_perm", false));
    }

    @Test
    public void requestOverlayPermissionWhileAllowedRepliesTrueAtOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        call("requestOverlayPermission", null);
        assertEquals(true, replies.get(0));
        // With permission already granted no settings activity is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void finishesOnlyOnTheFinishMessage() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // LocalBroadcastManager delivers on the main looper, hence the idle; any message other
        // than "finish" must leave the activity running.
        broadcasts.sendBroadcast(new Intent("in.noticeboard.finishActivity").putExtra("message", "stay"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        broadcasts.sendBroadcast(new Intent("in.noticeboard.finishActivity").putExtra("message", "finish"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateTurnOnTimerArmsTheDailyAlarm() {
        long now = System.currentTimeMillis();
        call("updateTurnOnTimer", hhmm(now + 2 * HOUR));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(TURN_ON).type);
        assertEquals(minuteOf(now + 2 * HOUR), alarm(TURN_ON).triggerAtTime);
        assertEquals(true, replies.get(0));
    }

    @Test
    public void cancelTurnOnTimerCancelsTheAlarm() {
        // Both alarms are armed first, so the test can show that cancelling one leaves the other;
        // replies.get(2) is the cancel call's reply.
        call("updateTurnOnTimer", "0730");
        call("updateTurnOffTimer", "2200");
        call("cancelTurnOnTimer", null);
        assertNull(alarm(TURN_ON));
        assertNotNull(alarm(TURN_OFF));
        assertEquals(true, replies.get(2));
    }

    @Test
    public void updateTurnOffTimerArmsTheDailyAlarm() {
        long now = System.currentTimeMillis();
        call("updateTurnOffTimer", hhmm(now + 2 * HOUR));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(TURN_OFF).type);
        assertEquals(minuteOf(now + 2 * HOUR), alarm(TURN_OFF).triggerAtTime);
        // Arming the turn-off time must not arm the turn-on alarm.
        assertNull(alarm(TURN_ON));
        assertEquals(true, replies.get(0));
    }

    @Test
    public void cancelTurnOffTimerCancelsTheAlarm() {
        call("updateTurnOnTimer", "0730");
        call("updateTurnOffTimer", "2200");
        call("cancelTurnOffTimer", null);
        assertNull(alarm(TURN_OFF));
        assertNotNull(alarm(TURN_ON));
        assertEquals(true, replies.get(2));
    }
}
