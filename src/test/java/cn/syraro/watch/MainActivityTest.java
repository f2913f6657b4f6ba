/*
 * Tests MainActivity against the back office: sign-in checks, a sign-out from sync, the task list,
 * and SOS acknowledgement with its pending record. Each test builds the activity with Robolectric
 * and reaches controls by their text or hint. openSynced signs in and caches a snapshot before the
 * activity is built, so the screen starts from cached data.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
    private MainActivity activity;

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private void tap(String label) {
        find(screen(), Button.class, label).performClick();
    }

    /** Signs in with a synced snapshot in the cache, and opens the screen. */
    private void openSynced() throws Exception {
        signIn("tech-28");
        // The snapshot is stored before the activity exists, so its first render already has the
        // tasks.
        RetentionCache.store(api, api.call("/snapshot", null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void signInRefusesAnEmptyFieldAndStartsTheServices() {
        // Built before any sign-in, so the sign-in form shows.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With only the address filled, the tap is refused: a message shows, no token is kept and
        // no service starts.
        find(screen(), EditText.class, "后台地址").setText(office.address());
        tap("登录");
        assertTrue(texts(screen()).contains("请填写后台地址和设备令牌"));
        assertTrue(api.token().isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedService());

        find(screen(), EditText.class, "设备令牌").setText(office.tokenOf("waiter-08"));
        tap("登录");
        assertEquals("waiter-08-token", api.token());
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent.getComponent().getShortClassName());
        // Services start in this order: SyncService, then GuardianService.
        assertEquals(List.of(".SyncService", ".GuardianService"), started);
        assertTrue(texts(screen()).contains("语音指令"));
    }

    @Test
    public void syncSignOutBringsBackSignInWithItsReason() throws Exception {
        // The office refuses this token, so the sync that follows signs the device out.
        api.signIn(office.address(), "revoked-token");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(SyncService.class).create();
        await(() -> find(screen(), EditText.class, "设备令牌") != null);
        assertTrue(texts(screen()).contains("设备未授权"));

        find(screen(), EditText.class, "设备令牌").setText(office.tokenOf("tech-28"));
        tap("登录");
        assertTrue(texts(screen()).contains("语音指令"));
        // The lines are joined so that the reason cannot remain even as part of a longer text.
        assertFalse(String.join("\n", texts(screen())).contains("设备未授权"));
    }

    @Test
    public void screenListsTasksInPriorityOrderWithTheirLabels() throws Exception {
        openSynced();
        List<String> tasks = new ArrayList<>();
        for (String text : texts(screen())) if (text.startsWith("【")) tasks.add(text);
        // Tasks come in priority order, each with its status label.
        assertEquals(List.of("【待回复】5号包厢补充茶水", "【处理中】3号包厢足疗", "【待接手】8号包厢需要技师",
                "【已完成】上周盘点", "【已取消】取消的预约"), tasks);
        List<String> all = texts(screen());
        assertTrue(all.contains("身份：技师 28号技师"));
        assertTrue(all.contains("  最新：客人要求加热毛巾"));
        // The completed task shows the hidden form of its old text.
        assertTrue(all.contains("  [历史交互未缓存，请联网查看]"));
    }

    @Test
    public void acknowledgeMergesTheNewAlertVersionAndClearsPending() throws Exception {
        office.raiseSos("3号包厢SOS");
        openSynced();
        // A raised SOS makes the activity show over the lock screen.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        tap("确认SOS sos-1");
        await(() -> texts(screen()).contains("已确认SOS"));
        JSONObject alert = RetentionCache.read(api).getJSONArray("alerts").getJSONObject(0);
        // The acknowledged alert is stored in the cache at version 2.
        assertEquals(2, alert.getLong("version"));
        assertEquals("", api.prefs.getString("pending", ""));
        assertEquals("sos-1", office.log().getJSONArray("acknowledgements").getJSONObject(0).getString("alert_id"));
    }

    @Test
    public void notFoundClearsPendingWhileTransportFailureKeepsIt() throws Exception {
        office.raiseSos("3号包厢SOS");
        openSynced();
        // Resolved before the tap, so the office answers that the alert is not found and the
        // pending record is cleared.
        office.resolveSos("sos-1");
        tap("确认SOS sos-1");
        await(() -> texts(screen()).contains("没有这条预警"));
        assertEquals("", api.prefs.getString("pending", ""));

        // With the office stopped the call fails in transport, so the pending record stays and the
        // screen asks for a check.
        office.stop();
        tap("确认SOS sos-1");
        await(() -> texts(screen()).contains("网络异常，SOS确认结果待核对"));
        assertFalse(api.prefs.getString("pending", "").isEmpty());
        assertTrue(texts(screen()).contains("有操作结果待核对，请到后台核对"));
    }
}
