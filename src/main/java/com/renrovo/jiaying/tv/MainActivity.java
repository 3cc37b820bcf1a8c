/*
 * Shows the site in a full-screen WebView and exposes a Bridge object to its script under
 * BRIDGE_NAME. Account and task calls go through NativeApi with the session token kept in private
 * SharedPreferences, and answer turns each call into JSON text or an error object. Download calls
 * pass straight to OfflineMedia, and play opens OfflinePlayerActivity. Login stores the token,
 * every later call reads it back, and logout removes it.
 */
package com.renrovo.jiaying.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: the service's site full screen, with a native bridge for its account, task and
 * offline calls.
 */
public final class MainActivity extends Activity {
    static final String BRIDGE_NAME = "JiayingNative";
    private static final String PREFS = "jiaying_session";
    private static final String KEY_TOKEN = "sessionToken";
    /**
     * The answer for calls whose success carries no data.
     */
    private static final String OK = "{\"ok\":true}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage lets the page keep its own localStorage.
        settings.setDomStorageEnabled(true);
        // Registered before loadUrl, because a WebView shows an added interface to the page only
        // from its next load.
        web.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        setContentView(web);
        web.loadUrl(NativeApi.BASE_URL);
    }

    /**
     * Lets answer run a NativeApi call and catch whatever it throws.
     */
    private interface ApiCall {
        Object run() throws Exception;
    }

    /**
     * Called by the page on the WebView's bridge thread, so NativeApi's blocking calls may run
     * here. Each answer is JSON text; a failure answers {"error", "status"}.
     */
    final class Bridge {
        @JavascriptInterface
        public String login(String phone, String password) {
            return answer(() -> {
                NativeApi.LoginResult result = NativeApi.login(phone, password);
                // The token is saved only after login returns, so a refused login leaves any
                // earlier stored token in place.
                prefs().edit().putString(KEY_TOKEN, result.token).apply();
                return result.user.toJson();
            });
        }

        @JavascriptInterface
        public String session() {
            return answer(() -> NativeApi.session(token()).toJson());
        }

        @JavascriptInterface
        public String tasks() {
            return answer(() -> {
                JSONArray items = new JSONArray();
                for (NativeApi.TaskItem task : NativeApi.tasks(token())) {
                    // In org.json, put with a null value drops the key, so JSONObject.NULL keeps
                    // helperId and expiresAt present as null for the page.
                    items.put(new JSONObject()
                            .put("id", task.id)
                            .put("publisherId", task.publisherId)
                            .put("helperId", task.helperId == null ? JSONObject.NULL : task.helperId)
                            .put("category", task.category)
                            .put("title", task.title)
                            .put("points", task.points)
                            .put("status", task.status)
                            .put("user", task.user)
                            .put("createdAt", task.createdAt)
                            .put("expiresAt", task.expiresAt == null ? JSONObject.NULL : task.expiresAt));
                }
                return items;
            });
        }

        /**
         * An empty or missing expiresInHours publishes a task without an expiry.
         */
        @JavascriptInterface
        public String publish(String category, int points, String expiresInHours) {
            return answer(() -> {
                // Text that is not a number, such as "abc", makes Integer.valueOf throw, and
                // answer then reports the network error text with status 0.
                NativeApi.publish(token(), category, points,
                        expiresInHours == null || expiresInHours.isEmpty()
                                ? null : Integer.valueOf(expiresInHours));
                return OK;
            });
        }

        @JavascriptInterface
        public String claim(String taskId) {
            return answer(() -> {
                NativeApi.claim(token(), taskId);
                return OK;
            });
        }

        @JavascriptInterface
        public String logout() {
            // Not wrapped in answer: the stored token is removed once NativeApi.logout returns,
            // and the reply is then always OK.
            NativeApi.logout(token());
            prefs().edit().remove(KEY_TOKEN).apply();
            return OK;
        }

        @JavascriptInterface
        public String version() {
            return answer(NativeApi::version);
        }

        @JavascriptInterface
        public void add(String id, String url, String name, String poster) {
            // The offline calls return nothing; the page sees their effect through list.
            OfflineMedia.add(MainActivity.this, id, url, name, poster);
        }

        @JavascriptInterface
        public void pause(String id) {
            OfflineMedia.pause(MainActivity.this, id);
        }

        @JavascriptInterface
        public void resume(String id) {
            OfflineMedia.resume(MainActivity.this, id);
        }

        @JavascriptInterface
        public void remove(String id) {
            OfflineMedia.remove(MainActivity.this, id);
        }

        @JavascriptInterface
        public String list() {
            return OfflineMedia.listJson(MainActivity.this);
        }

        @JavascriptInterface
        public void play(String id) {
            // The bridge does not check here that the id has a download.
            startActivity(new Intent(MainActivity.this, OfflinePlayerActivity.class)
                    .putExtra(OfflinePlayerActivity.EXTRA_DOWNLOAD_ID, id));
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private String token() {
        // Gives null until a login succeeds, and again after logout.
        return prefs().getString(KEY_TOKEN, null);
    }

    /**
     * An ApiException keeps its message and HTTP status, so a refused login answers
     * {"error":…,"status":401}; any other exception maps to the network_error string with status
     * 0.
     */
    private String answer(ApiCall call) {
        String message;
        int status;
        try {
            // A JSONArray, JSONObject or String result each gives its JSON text through toString.
            return call.run().toString();
        } catch (NativeApi.ApiException e) {
            message = e.getMessage();
            status = e.status;
        } catch (Exception e) {
            // Network and parse failures carry no HTTP status.
            message = getString(R.string.network_error);
            status = 0;
        }
        return new JSONObject(Map.of("error", message, "status", status)).toString();
    }
}
