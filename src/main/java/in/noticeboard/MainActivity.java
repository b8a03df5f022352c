/*
 * Hosts the Flutter UI and answers calls on the in.noticeboard method channel. These calls check
 * and request the overlay permission and pass timer times to BootReceiver's alarm methods. An
 * overlay request that must open the settings screen keeps its reply in currentMethodCallResult
 * until onActivityResult answers it and saves the outcome to shared preferences. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, lets other code close this
 * activity.
 */
package in.noticeboard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    /**
     * Holds the reply for an overlay request that is still waiting on the settings screen. It is
     * set only when requestOverlayPermission returns false, and onActivityResult answers it.
     */
    public MethodChannel.Result currentMethodCallResult;

    /**
     * Finishes the activity when a local in.noticeboard.finishActivity broadcast carries the
     * message "finish". The sender must include the "message" extra: without it getStringExtra
     * returns null and equals throws.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("message").equals("finish")) {
                Log.e("MAINACTIVIITY", "finish called");
                MainActivity.this.finish();
            }
        }
    };

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The channel name must match the one used on the Dart side for calls to reach this
        // handler.
        new MethodChannel(getFlutterEngine().getDartExecutor(), "in.noticeboard").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("checkOverlayPermission")) {
                    result.success(checkOverlayPermission());
                } else if (call.method.equals("requestOverlayPermission")) {
                    // If the permission is already granted, or the OS is older than API 23, the
                    // call answers at once. Otherwise the reply waits for onActivityResult.
                    if (requestOverlayPermission()) {
                        result.success(true);
                    } else {
                        currentMethodCallResult = result;
                    }
                } else if (call.method.equals("updateTurnOnTimer")) {
                    // The argument is sent as an HHmm string and is not saved here. After a boot
                    // the alarm is rebuilt from flutter.turn_on_time, not from this value.
                    BootReceiver.scheduleTurnOnAlarm(MainActivity.this, call.arguments.toString());
                    result.success(true);
                } else if (call.method.equals("cancelTurnOnTimer")) {
                    // Only the alarm is removed. A time still held in preferences brings it back
                    // at the next boot or screen-on.
                    BootReceiver.cancelTurnOnAlarm(MainActivity.this);
                    result.success(true);
                } else if (call.method.equals("updateTurnOffTimer")) {
                    BootReceiver.scheduleTurnOffAlarm(MainActivity.this, call.arguments.toString());
                    result.success(true);
                }else if (call.method.equals("cancelTurnOffTimer")) {
                    BootReceiver.cancelTurnOffAlarm(MainActivity.this);
                    result.success(true);
                }
            }
        });
    }

    /**
     * Before API 23 overlay drawing needs no runtime grant, so this reports true.
     */
    private boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        return true;
    }

    private boolean requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Opens the Android TV settings app list with request code 0, which
                // onActivityResult checks. On a device without that settings component,
                // startActivityForResult throws ActivityNotFoundException.
                ComponentName cn = new ComponentName("com.android.tv.settings", "com.android.tv.settings.device.apps.AppsActivity");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(cn);
                startActivityForResult(intent, 0);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter("in.noticeboard.finishActivity"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from requestOverlayPermission. The grant is checked again instead
        // of read from resultCode. The outcome is saved as flutter.overlay_perm for the Dart side,
        // and any waiting reply gets the same boolean.
        if (requestCode == 0) {
            // Below API 23, requestOverlayPermission never waits, so there is nothing to answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SharedPreferences prefs = getSharedPreferences(
                        "FlutterSharedPreferences", Context.MODE_PRIVATE);
                if (Settings.canDrawOverlays(MainActivity.this)) {
                    prefs.edit().putBoolean("flutter.overlay_perm", true).apply();
                    if (currentMethodCallResult != null)
                        currentMethodCallResult.success(true);
                } else {
                    prefs.edit().putBoolean("flutter.overlay_perm", false).apply();
                    if (currentMethodCallResult != null)
                        currentMethodCallResult.success(false);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregisters to match the registration in onCreate, so the local broadcast manager no
        // longer holds a reference to this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
