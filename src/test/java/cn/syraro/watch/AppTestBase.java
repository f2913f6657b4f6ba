/*
 * Base for the Robolectric tests: before each test it clears two static singletons by reflection,
 * starts a back office with argument 0, builds an Api over the test application and sets shadow
 * behaviour for media, speech and recording. Every AudioRecord reads from microphone(), which
 * checks voicedUntil on each read, so speak() can switch the input between voice and silence while
 * a recording runs. Tests then call signIn, speak, await and the view helpers, and the office is
 * stopped after each test.
 */
package cn.syraro.watch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import backoffice.BackOffice;

/** The app under Robolectric with its own manifest, beside a fresh stand-in back office. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Started in startApp and stopped in stopOffice, so no test shares an office with another.
     */
    BackOffice office;
    Application app;
    Api api;
    /** Real time until which the microphone hears voiced sound. */
    volatile long voicedUntil;

    @Before
    public void startApp() throws Exception {
        // Process-wide singletons outlive a test's application; each test gets its own.
        Field transport = NetworkTransport.class.getDeclaredField("instance");
        transport.setAccessible(true);
        transport.set(null, null);
        Field playing = OfflineVoicePlayer.class.getDeclaredField("current");
        playing.setAccessible(true);
        playing.set(null, null);
        office = BackOffice.start(0);
        app = RuntimeEnvironment.getApplication();
        api = new Api(app);
        // Every media source reports a 400 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        // Each read reports the full requested size, paced and filled by microphone().
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                microphone(buffer, offset, size, voicedUntil);
                return size;
            }
        });
    }

    /** Voiced PCM until the given real time, then near silence, at the rate a microphone gives. */
    static void microphone(byte[] buffer, int offset, int size, long voicedUntil) {
        // size / 32 ms paces reads at 32 bytes per ms, that is 16,000 two-byte samples a second; a
        // 3200-byte read takes 100 ms. An interrupt is kept as the thread's flag rather than lost.
        try { Thread.sleep(size / 32); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        boolean voiced = System.currentTimeMillis() < voicedUntil;
        // index + 1 < size leaves a trailing odd byte untouched rather than writing past the
        // requested range.
        for (int index = 0; index + 1 < size; index += 2) {
            // Voiced input is a square wave of ±3000 with 8 samples high and 8 low; silence flips
            // between +20 and -20 on every sample.
            short value = (short) (voiced ? (index / 2 % 16 < 8 ? 3000 : -3000) : (index / 2 % 2 == 0 ? 20 : -20));
            // Low byte first, then the high byte: little-endian 16-bit PCM.
            buffer[offset + index] = (byte) value;
            buffer[offset + index + 1] = (byte) (value >> 8);
        }
    }

    @After
    public void stopOffice() {
        office.stop();
    }

    void signIn(String staff) {
        api.signIn(office.address(), office.tokenOf(staff));
    }

    /**
     * Reads that start before the returned deadline get voiced samples; later ones get near
     * silence.
     */
    void speak(long ms) {
        voicedUntil = System.currentTimeMillis() + ms;
    }

    /** Moves the main looper and its clock on in step with real time until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition first, then sleeps 20 ms and idles the main looper by the
        // real time passed, so main-thread timers keep pace with background threads. After 15 s of
        // real time the test fails.
        for (long last = System.currentTimeMillis(), deadline = last + 15_000; last < deadline; ) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            idleFor(now - last);
            last = now;
        }
        fail("condition not reached");
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every text on screen, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Buttons and edit fields are TextViews too, so their text is included; the walk is
        // depth-first in child order.
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                out.addAll(texts(((ViewGroup) view).getChildAt(index)));
        return out;
    }

    static <T extends View> T find(View view, Class<T> type, String label) {
        // A view matches on its text or its hint; callers pass TextView kinds such as Button or
        // EditText, which the cast needs.
        if (type.isInstance(view) && (label.equals(String.valueOf(((TextView) view).getText()))
                || label.equals(String.valueOf(((TextView) view).getHint())))) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                // The first match in depth-first order wins; null means no view matched.
                T found = find(((ViewGroup) view).getChildAt(index), type, label);
                if (found != null) return found;
            }
        return null;
    }
}
