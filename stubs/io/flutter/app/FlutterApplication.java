// Stand-in for Flutter's FlutterApplication (the Flutter engine is not served here): a plain
// android.app.Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
