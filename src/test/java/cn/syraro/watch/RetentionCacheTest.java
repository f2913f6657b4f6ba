/*
 * Tests RetentionCache, with a snapshot from the back office stored for tech-28. Old task text
 * reads back as a placeholder, and the stored form keeps only the placeholder. maintain() cancels
 * notices registered long enough ago, forgets them, and drops a pending record it cannot parse,
 * leaving an error message.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RetentionCacheTest extends AppTestBase {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void oldTextReadsHiddenAndDiskKeepsOnlyTheHiddenForm() throws Exception {
        signIn("tech-28");
        RetentionCache.store(api, api.call("/snapshot", null));
        JSONArray tasks = RetentionCache.read(api).getJSONArray("tasks");
        // Recent text of an active task is kept.
        assertEquals("客人要求加热毛巾", tasks.getJSONObject(1).getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONObject completed = tasks.getJSONObject(3);
        assertEquals("[历史交互未缓存，请联网查看]", completed.getString("description"));
        assertEquals("[历史交互未缓存，请联网查看]", completed.getJSONArray("messages").getJSONObject(0).getString("text"));
        // On read the cancelled task keeps its reason, yet the stored text does not contain it.
        assertEquals("取消的预约：客人取消", tasks.getJSONObject(4).getString("description"));

        String disk = api.prefs.getString("snapshot", "");
        assertFalse(disk.contains("客人取消"));
        assertEquals("[历史交互未缓存，请联网查看]",
                new JSONObject(disk).getJSONArray("tasks").getJSONObject(1).getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    @Test
    public void maintainCancelsExpiredNoticesAndDropsABrokenPendingRecord() throws Exception {
        signIn("tech-28");
        RetentionCache.store(api, api.call("/snapshot", null));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notice = new Notification.Builder(app, SyncService.CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentText("通知").build();
        manager.notify(50, notice);
        manager.notify(60, notice);
        // Notice 50 is registered 8 days back and notice 60 one day back; only 50 is cancelled, so
        // the cutoff lies between them.
        RetentionCache.registerNotice(api, 50, RetentionCache.now() - 8 * DAY);
        RetentionCache.registerNotice(api, 60, RetentionCache.now() - DAY);
        // A pending record with only an action field counts as broken.
        api.prefs.edit().putString("pending", "{\"action\":\"sos_ack\"}").apply();

        RetentionCache.maintain(app, api.prefs);
        assertNull(shadowOf(manager).getNotification(50));
        assertNotNull(shadowOf(manager).getNotification(60));
        assertFalse(api.prefs.contains("retention-notice-50"));
        assertFalse(api.prefs.contains("pending"));
        assertEquals("旧待核对记录不可解析，请到后台核对业务结果", api.prefs.getString("last-error", ""));
    }
}
