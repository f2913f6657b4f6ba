/*
 * Robolectric checks that the app keeps its background work running. Once signed in, creating the
 * application starts the sync and guardian services and schedules the watchdog tick. An unlock
 * broadcast reopens the main screen only while signed in. The guardian restarts a stale sync and
 * stops itself after sign-out. Each test drives app, signIn, api and idleFor from the base class
 * and reads service starts and stops from the application's shadow.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class StayAliveTest extends AppTestBase {
    /**
     * Drains the shadow's queue of started services, so each call sees only the starts since the
     * previous call. Each entry is the short class name, followed by the action when there is one.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent.getComponent().getShortClassName() + (intent.getAction() == null ? "" : " " + intent.getAction()));
        return started;
    }

    @Test
    public void applicationWithTokenStartsBothServicesAndArmsTheWatchdog() {
        signIn("tech-28");
        app.onCreate();
        assertEquals(List.of(".SyncService", ".GuardianService"), startedServices());
        boolean armed = false;
        // Scans every scheduled alarm for a pending intent carrying the watchdog tick action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            armed |= WatchdogReceiver.ACTION_TICK.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(armed);
    }

    @Test
    public void unlockBringsTheScreenBackButNotWhileSignedOut() {
        // Delivered straight to the receiver while signed out, an unlock must open nothing.
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(app).getNextStartedActivity());

        signIn("tech-28");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT).setPackage(app.getPackageName()));
        idleFor(2_000);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(startedServices().contains(".SyncService"));
    }

    @Test
    public void guardianRecyclesAStaleSyncAndStopsWhenSignedOut() {
        signIn("tech-28");
        ServiceController<GuardianService> guardian = Robolectric.buildService(GuardianService.class).create();
        idleFor(0);
        assertEquals(List.of(".SyncService cn.syraro.watch.ENSURE_SYNC_RUNNING"), startedServices());
        assertNull(shadowOf(app).getNextStoppedService());

        // After 130 seconds of idle time, the guardian has stopped the sync service as stale.
        idleFor(130_000);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        api.clearToken();
        // Once the token is cleared, the guardian stops itself within 10 seconds.
        idleFor(10_000);
        assertTrue(shadowOf(guardian.get()).isStoppedBySelf());
    }
}
