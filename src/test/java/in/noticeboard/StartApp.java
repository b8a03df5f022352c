/*
 * Each call runs synchronously through the channel handler, so the outcome can be printed straight
 * after invoking it.
 */
package in.noticeboard;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Starts the app under Robolectric as a launcher does, then plays the Dart side: sends each call of
 * -Dcalls=method[:argument],... on the "in.noticeboard" channel and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("in.noticeboard");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Started " + launch.getComponent().getClassName()
                + " in " + RuntimeEnvironment.getApplication().getClass().getName());
        // The default "" splits into one empty spec, which is skipped, so no property means no
        // calls; "updateTurnOnTimer:0730,checkOverlayPermission" makes two calls.
        for (String spec : System.getProperty("calls", "").split(",")) {
            if (spec.isEmpty()) {
                continue;
            }
            // Splits at the first colon only, so an argument may itself contain colons; a spec
            // without one sends a null argument.
            final String[] parts = spec.split(":", 2);
            // A one-element array lets the anonymous Result set the flag, since captured locals
            // must be effectively final.
            final boolean[] replied = {false};
            activity.getFlutterEngine().getDartExecutor().invokeMethod("in.noticeboard",
                    new MethodCall(parts[0], parts.length > 1 ? parts[1] : null),
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            replied[0] = true;
                            System.out.println(parts[0] + " -> " + result);
                        }
                    });
            // A handler that defers its reply, such as one waiting on a settings result, leaves
            // the flag false here.
            if (!replied[0]) {
                System.out.println(parts[0] + " -> no reply yet");
            }
        }
    }
}
