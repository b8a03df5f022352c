package in.noticeboard;

import static in.noticeboard.BootReceiverTest.HOUR;
import static in.noticeboard.BootReceiverTest.TURN_OFF;
import static in.noticeboard.BootReceiverTest.TURN_ON;
import static in.noticeboard.BootReceiverTest.alarm;
import static in.noticeboard.BootReceiverTest.hhmm;
import static in.noticeboard.BootReceiverTest.minuteOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("in.noticeboard");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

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
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        call("checkOverlayPermission", null);
        assertEquals(1, replies.size());
    }

    @Test
    public void checkOverlayPermissionRepliesWhetherAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        call("checkOverlayPermission", null);
        assertEquals(true, replies.get(0));
    }

    @Test
    public void updateTurnOnTimerArmsTheDailyAlarm() {
        call("updateTurnOnTimer", hhmm(System.currentTimeMillis() + 2 * HOUR));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(TURN_ON).type);
        assertEquals(minuteOf(System.currentTimeMillis() + 2 * HOUR), alarm(TURN_ON).triggerAtTime);
        assertEquals(true, replies.get(0));
    }

    @Test
    public void cancelTurnOnTimerCancelsTheAlarm() {
        call("updateTurnOnTimer", "0730");
        call("updateTurnOffTimer", "2200");
        call("cancelTurnOnTimer", null);
        assertNull(alarm(TURN_ON));
        assertNotNull(alarm(TURN_OFF));
        assertEquals(true, replies.get(2));
    }

    @Test
    public void updateTurnOffTimerArmsTheDailyAlarm() {
        call("updateTurnOffTimer", hhmm(System.currentTimeMillis() + 2 * HOUR));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(TURN_OFF).type);
        assertEquals(minuteOf(System.currentTimeMillis() + 2 * HOUR), alarm(TURN_OFF).triggerAtTime);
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
