/*
 * Application class that only runs FlutterApplication's startup, adding no setup of its own.
 */
package in.noticeboard;

import io.flutter.app.FlutterApplication;

public class Application extends FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
