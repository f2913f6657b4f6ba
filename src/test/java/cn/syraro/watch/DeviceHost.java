package cn.syraro.watch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import backoffice.BackOffice;

/**
 * The start: runs the app in its host (Robolectric) beside the stand-in back office and plays the
 * device's part. Lines on standard input: "type HINT TEXT", "tap TEXT", "speak MS", "wait MS".
 */
public final class DeviceHost {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's main thread is not a daemon, so the run ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Device {
        private static final String END = "\u0004";
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private final Map<TextToSpeech, Boolean> engines = new HashMap<>();
        private final Set<AudioTrack> replies = ConcurrentHashMap.newKeySet();
        private volatile long voicedUntil;
        private Application app;
        private MainActivity activity;
        private String shown = "";

        @Test
        public void run() throws Exception {
            BackOffice office = BackOffice.start(Integer.getInteger("backoffice.port", 8765));
            System.out.println("后台（替身）地址：" + office.address());
            for (String id : new String[]{"tech-28", "waiter-08", "manager-01"})
                System.out.println("  " + id + " 设备令牌：" + office.tokenOf(id));
            app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
            ShadowAlarmManager.setAutoSchedule(true);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> System.out.println("♪ 播放离线语音"));
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
                if (replies.add(track)) System.out.println("♪ 播放回复语音");
            });
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    AppTestBase.microphone(buffer, offset, size, voicedUntil);
                    return size;
                }
            });
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) lines.put(line.trim());
                } catch (Exception ignored) {
                }
                lines.add(END);
            }, "stdin");
            reader.setDaemon(true);
            reader.start();
            long last = System.currentTimeMillis();
            while (true) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                last = step(last);
                if (END.equals(line)) break;
                if (line == null || line.isEmpty()) continue;
                System.out.println("> " + line);
                String[] parts = line.split("\\s+", 3);
                switch (parts[0]) {
                    case "type": find(EditText.class, parts[1]).setText(parts.length > 2 ? parts[2] : ""); break;
                    case "tap": find(Button.class, line.substring(4).trim()).performClick(); break;
                    case "speak": voicedUntil = System.currentTimeMillis() + Long.parseLong(parts[1]); break;
                    case "wait":
                        for (long until = System.currentTimeMillis() + Long.parseLong(parts[1]); System.currentTimeMillis() < until; ) {
                            Thread.sleep(50);
                            last = step(last);
                        }
                        break;
                    default: System.out.println("未知命令：" + parts[0]);
                }
                last = step(last);
                print(true);
            }
            controller.pause().stop().destroy();
            office.stop();
        }

        /** Moves the main looper and its clock on by the real time passed, and does the device's part. */
        private long step(long last) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - last)));
            ShadowApplication device = shadowOf(app);
            for (Intent intent; (intent = device.getNextStoppedService()) != null; ) stop(intent.getComponent().getClassName());
            for (Intent intent; (intent = device.getNextStartedService()) != null; ) start(intent);
            for (Map.Entry<String, ServiceController<? extends Service>> entry : Map.copyOf(services).entrySet())
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) stop(entry.getKey());
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (engine != null && engines.put(engine, true) == null) shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            while (device.getNextStartedActivity() != null) System.out.println("（界面被唤回）");
            shadowOf(Looper.getMainLooper()).idle();
            print(false);
            return now;
        }

        @SuppressWarnings("unchecked")
        private void start(Intent intent) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            try {
                if (running == null) {
                    running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, running);
                    System.out.println("（服务启动：" + name.substring(name.lastIndexOf('.') + 1) + "）");
                }
                running.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
        }

        private void stop(String name) {
            ServiceController<? extends Service> running = services.remove(name);
            if (running == null) return;
            running.destroy();
            System.out.println("（服务停止：" + name.substring(name.lastIndexOf('.') + 1) + "）");
        }

        private <T extends TextView> T find(Class<T> type, String label) {
            T found = AppTestBase.find(activity.getWindow().getDecorView(), type, label);
            if (found == null) throw new IllegalArgumentException("屏幕上没有：" + label);
            return found;
        }

        private static void collect(View view, StringBuilder out) {
            if (view instanceof EditText) out.append("  [").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
            else if (view instanceof Button) out.append("  (").append(((Button) view).getText()).append(")\n");
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("  ").append(((TextView) view).getText()).append('\n');
            if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), out);
        }

        /** Prints the screen and the notifications when they changed, or always after a line. */
        private void print(boolean always) {
            StringBuilder out = new StringBuilder("== 屏幕 ==\n");
            collect(activity.getWindow().getDecorView(), out);
            out.append("== 通知 ==\n");
            for (Notification notice : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                out.append("  ").append(notice.extras.getCharSequence(Notification.EXTRA_TITLE)).append("：")
                        .append(notice.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            for (TextToSpeech engine : engines.keySet())
                for (String spoken : shadowOf(engine).getSpokenTextList()) out.append("  （朗读：").append(spoken).append("）\n");
            String text = out.toString();
            if (!always && text.equals(shown)) return;
            shown = text;
            System.out.print(text);
        }
    }
}
