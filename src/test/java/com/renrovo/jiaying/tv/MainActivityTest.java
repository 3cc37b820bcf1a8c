/*
 * Robolectric tests that call MainActivity's Bridge directly, as the page's script would, against
 * ServiceStub on a loopback port. The stub starts once for the class, and its sessions and tasks
 * carry over between tests that run in any order. Each test therefore publishes what it needs and
 * finds it as the newest task. launch builds a new activity and takes the Bridge from the
 * WebView's shadow; the download test also uses a Host.
 */
package com.renrovo.jiaying.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.exoplayer.offline.DownloadService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servicestub.ServiceStub;

/**
 * The page's calls through the launcher's bridge, against the service's stand-in, whose state
 * lasts the whole class.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String OK = "{\"ok\":true}";
    private static ServiceStub stub;
    private MainActivity activity;

    @BeforeClass
    public static void startStub() throws Exception {
        // Reads accounts.json and android-version.json from a stubs folder relative to the working
        // directory; port 0 picks a free port.
        stub = new ServiceStub(Path.of("stubs"), 0);
        // Set before any activity launches; launcherLoadsSiteWithBridge expects the WebView to
        // load this URL.
        System.setProperty("jiaying.baseUrl", stub.baseUrl());
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    private WebView web() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private MainActivity.Bridge launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    private static JSONObject last(String tasks) throws Exception {
        JSONArray list = new JSONArray(tasks);
        // The stub lists tasks in publish order, so the last entry is the one just published; an
        // empty list would make getJSONObject(-1) throw.
        return list.getJSONObject(list.length() - 1);
    }

    @Test
    public void launcherLoadsSiteWithBridge() {
        assertTrue(launch() != null);
        assertEquals(stub.baseUrl(), shadowOf(web()).getLastLoadedUrl());
        assertTrue(web().getSettings().getJavaScriptEnabled());
    }

    @Test
    public void loginChecksPasswordAndSessionSurvivesRestart() throws Exception {
        MainActivity.Bridge bridge = launch();
        // The JVM's HttpURLConnection drops the body of a 401 to a streamed POST, so the page gets
        // NativeApi's fallback text here.
        JSONObject refused = new JSONObject(bridge.login("13800000001", "wrong"));
        assertEquals(401, refused.getInt("status"));
        assertEquals("网络请求未完成", refused.getString("error"));
        assertEquals(401, new JSONObject(bridge.session()).getInt("status"));

        JSONObject user = new JSONObject(bridge.login("13800000001", "lin-2026"));
        assertEquals("林小满", user.getString("displayName"));
        // A second launch gets a new activity whose bridge reads the token saved by login, so the
        // session answers with the same user JSON.
        assertEquals(user.toString(), launch().session());
    }

    @Test
    public void publishedTaskIsListedAndTooManyPointsRefused() throws Exception {
        MainActivity.Bridge bridge = launch();
        bridge.login("13800000002", "mei-2026");
        // A null expiresInHours publishes the task without an expiry, which shows in the list as a
        // null expiresAt.
        assertEquals(OK, bridge.publish("代取快递", 10, null));
        JSONObject task = last(bridge.tasks());
        assertEquals("代取快递", task.getString("title"));
        assertEquals("梅阿姨", task.getString("user"));
        assertEquals("open", task.getString("status"));
        assertTrue(task.isNull("helperId"));
        assertTrue(task.isNull("expiresAt"));
        // 1000 points is more than the account holds, so the stub refuses with 400 before any task
        // is added.
        assertEquals(400, new JSONObject(bridge.publish("代取快递", 1000, "24")).getInt("status"));
    }

    @Test
    public void claimTakesAnotherUsersTaskButNotOnesOwn() throws Exception {
        MainActivity.Bridge bridge = launch();
        bridge.login("13800000002", "mei-2026");
        bridge.publish("陪同就医", 5, "48");
        String theirs = last(bridge.tasks()).getString("id");
        bridge.login("13800000001", "lin-2026");
        assertEquals(OK, bridge.claim(theirs));
        // An empty expiresInHours also publishes without an expiry.
        bridge.publish("修理水管", 5, "");
        // Claiming a task one published oneself is refused with 409.
        assertEquals(409, new JSONObject(bridge.claim(last(bridge.tasks()).getString("id"))).getInt("status"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        MainActivity.Bridge bridge = launch();
        bridge.login("13800000001", "lin-2026");
        assertEquals(OK, bridge.logout());
        // After logout removed the token, the new activity's bridge sends none, so session answers
        // 401.
        assertEquals(401, new JSONObject(launch().session()).getInt("status"));
    }

    @Test
    public void versionReadsTheVersionFile() throws Exception {
        // The file is parsed and serialised again so that its whitespace does not affect the
        // comparison with the bridge's JSON text.
        assertEquals(new JSONObject(Files.readString(Path.of("stubs/android-version.json"))).toString(),
                launch().version());
    }

    @Test
    public void downloadCallsReachTheServiceAndPlayOpensThePlayer() throws Exception {
        Host host = new Host();
        try {
            MainActivity.Bridge bridge = launch();
            bridge.add("film-9", host.url("/media/clip.mp4"), "短片", "");
            // list is polled inside host.await, which delivers the add intent to the service.
            host.await("completed", () -> bridge.list().contains("\"status\":\"completed\""));
            bridge.pause("film-9");
            bridge.resume("film-9");
            // pause and resume each start the service with a stop-reason intent; these are read
            // here without being delivered.
            for (int i = 0; i < 2; i++) {
                Intent intent = shadowOf(host.app).getNextStartedService();
                assertEquals(JiayingDownloadService.class.getName(), intent.getComponent().getClassName());
                assertEquals(DownloadService.ACTION_SET_STOP_REASON, intent.getAction());
                assertEquals("film-9", intent.getStringExtra(DownloadService.KEY_CONTENT_ID));
            }
            bridge.remove("film-9");
            host.await("removal", () -> bridge.list().equals("[]"));

            // The player opens even for the removed id, because the bridge does not look the id
            // up.
            bridge.play("film-9");
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(OfflinePlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals("film-9", play.getStringExtra(OfflinePlayerActivity.EXTRA_DOWNLOAD_ID));
        } finally {
            // Runs even when an assertion fails, so later tests still get fresh OfflineMedia
            // state.
            host.close();
        }
    }
}
