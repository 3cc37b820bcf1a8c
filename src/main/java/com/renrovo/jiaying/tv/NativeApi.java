/*
 * Client for the service's JSON HTTP API. Each public call builds an optional JSON payload and
 * passes it to request, which sends it to BASE_URL plus a path and returns the parsed response
 * object. Responses are mapped into immutable User and TaskItem objects, and LoginResult pairs the
 * user with the session token that later calls pass back. Any status outside 200 to 299 becomes an
 * ApiException carrying the server's error text and the status.
 */
package com.renrovo.jiaying.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeApi {
    /**
     * Read once when the class loads, from a system property with a built-in default, so every
     * path is appended to the same base.
     */
    static final String BASE_URL = System.getProperty("jiaying.baseUrl", "https://service.example");

    static final class ApiException extends Exception {
        /**
         * The HTTP status of the non-2xx response, kept alongside the server's error message.
         */
        final int status;

        ApiException(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    static final class LoginResult {
        final User user;
        final String token;

        LoginResult(User user, String token) {
            this.user = user;
            this.token = token;
        }
    }

    static final class User {
        final int id;
        final String phone;
        final String displayName;
        final int points;
        final int frozenPoints;
        final String role;
        final String boundMainCodeKey;
        final String boundSecondaryCodeKey;

        /**
         * Missing numbers become 0 and missing text takes fixed defaults. The two bound code keys
         * stay null when absent or JSON null, so callers must null-check them.
         */
        User(JSONObject item) {
            id = item.optInt("id");
            phone = item.optString("phone", "");
            displayName = item.optString("displayName", "会员");
            points = item.optInt("points");
            frozenPoints = item.optInt("frozenPoints");
            role = item.optString("role", "member");
            boundMainCodeKey = nullableString(item, "boundMainCodeKey");
            boundSecondaryCodeKey = nullableString(item, "boundSecondaryCodeKey");
        }

        /**
         * Writes the same keys the constructor reads and turns null code keys back into JSON null,
         * so new User(user.toJson()) gives the same field values.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("phone", phone)
                    .put("displayName", displayName)
                    .put("points", points)
                    .put("frozenPoints", frozenPoints)
                    .put("role", role)
                    .put("boundMainCodeKey", boundMainCodeKey == null ? JSONObject.NULL : boundMainCodeKey)
                    .put("boundSecondaryCodeKey", boundSecondaryCodeKey == null ? JSONObject.NULL : boundSecondaryCodeKey);
        }

        private static String nullableString(JSONObject item, String key) {
            // isNull is true for a missing key and for an explicit JSON null, so both map to Java
            // null instead of the text null that optString would give for JSON null.
            return item.isNull(key) ? null : item.optString(key, null);
        }
    }

    static final class TaskItem {
        final String id;
        final int publisherId;
        final Integer helperId;
        final String category;
        final String title;
        final int points;
        final String status;
        final String user;
        final String createdAt;
        final String expiresAt;

        /**
         * helperId is boxed so a task without a helper can hold null. title falls back to
         * category, which falls back to a default label, so an item with neither field gets that
         * label for both.
         */
        TaskItem(JSONObject item) {
            id = item.optString("id");
            publisherId = item.optInt("publisherId");
            helperId = item.isNull("helperId") ? null : item.optInt("helperId");
            category = item.optString("category", "互助项目");
            title = item.optString("title", category);
            points = item.optInt("points");
            status = item.optString("status", "");
            user = item.optString("user", "会员");
            createdAt = item.optString("createdAt", "");
            expiresAt = item.isNull("expiresAt") ? null : item.optString("expiresAt", null);
        }
    }

    private NativeApi() {
    }

    /**
     * No token is sent. The response must hold a user object and a sessionToken string, or
     * getJSONObject and getString throw JSONException.
     */
    static LoginResult login(String phone, String password) throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject().put("phone", phone).put("password", password);
        JSONObject response = request("POST", "/api/auth/login", null, payload);
        return new LoginResult(new User(response.getJSONObject("user")), response.getString("sessionToken"));
    }

    static User session(String token) throws IOException, JSONException, ApiException {
        JSONObject response = request("GET", "/api/auth/session", token, null);
        return new User(response.getJSONObject("user"));
    }

    static List<TaskItem> tasks(String token) throws IOException, JSONException, ApiException {
        JSONObject response = request("GET", "/api/tasks", token, null);
        JSONArray tasks = response.optJSONArray("tasks");
        List<TaskItem> items = new ArrayList<>();
        // A response without a tasks array gives an empty list; an array element that is not an
        // object makes getJSONObject throw.
        if (tasks == null) return items;
        for (int i = 0; i < tasks.length(); i++) {
            items.add(new TaskItem(tasks.getJSONObject(i)));
        }
        return items;
    }

    static void publish(String token, String category, int points, Integer expiresInHours)
            throws IOException, JSONException, ApiException {
        // expiresInHours is written as JSON null rather than left out, because org.json's put with
        // a null value removes the key. The reward goes under rewardPoints.
        JSONObject payload = new JSONObject()
                .put("category", category)
                .put("rewardPoints", points)
                .put("expiresInHours", expiresInHours == null ? JSONObject.NULL : expiresInHours);
        request("POST", "/api/tasks", token, payload);
    }

    static void claim(String token, String taskId) throws IOException, JSONException, ApiException {
        request("POST", "/api/tasks/" + taskId + "/claim", token, new JSONObject());
    }

    /**
     * Every failure is swallowed, so logout never throws and the caller can clear local state
     * either way.
     */
    static void logout(String token) {
        try {
            request("POST", "/api/auth/logout", token, new JSONObject());
        } catch (Exception ignored) {
        }
    }

    static JSONObject version() throws IOException, JSONException, ApiException {
        return request("GET", "/downloads/android-version.json", null, null);
    }

    /**
     * Opens one connection per call and sends the session header only for a non-empty token.
     */
    private static JSONObject request(
            String method,
            String path,
            String token,
            JSONObject payload
    ) throws IOException, JSONException, ApiException {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(6500);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Renrovo-App", "android-native/1.1");
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("x-linlibang-session", token);
        }
        if (payload != null) {
            // The body is encoded before its length is set, so the fixed streaming length counts
            // UTF-8 bytes: one Chinese character in a value adds 3, not 1.
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }

        int status = connection.getResponseCode();
        // getInputStream throws for error statuses, so those are read from the error stream; that
        // may be null, which read turns into an empty body.
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        String text = read(stream);
        connection.disconnect();
        // An empty body becomes an empty object, so a bare error status still throws ApiException
        // with the default message. A non-empty body that is not JSON throws JSONException here,
        // before the status check.
        JSONObject result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (status < 200 || status >= 300) {
            throw new ApiException(result.optString("error", "网络请求未完成"), status);
        }
        return result;
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        // Line breaks are dropped; JSON ignores whitespace between tokens and its strings cannot
        // hold raw line breaks, so the parsed result is unchanged.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }
}
