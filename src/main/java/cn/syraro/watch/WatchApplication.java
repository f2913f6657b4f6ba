package cn.syraro.watch;

import android.app.Application;

/**
 * Starts the watchdog service and alarm as soon as the process is created.
 */
public final class WatchApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        WatchdogReceiver.ensureService(this);
        WatchdogReceiver.arm(this);
    }

    @Override
    public void onTrimMemory(int level) {
        // A memory trim also restarts the service and re-arms the alarm before the framework
        // handles the trim.
        WatchdogReceiver.ensureService(this);
        WatchdogReceiver.arm(this);
        super.onTrimMemory(level);
    }
}
