/*
 * Stand-in for the service's HTTP API, not the service itself: a small server on 127.0.0.1 that
 * answers the routes NativeApi calls. Accounts come from accounts.json and the version file from
 * android-version.json, both in the folder it is started with; sessions and tasks live in memory.
 */
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceStub {
    private static final String CLAIM = "POST /api/tasks/(.+)/claim";

    private final HttpServer server;
    private final Path folder;
    private final Map<Integer, JSONObject> accounts = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();

    /** An error reply: its status and {"error": message}. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Listens on 127.0.0.1 at the given port, or at a free one for 0. */
    public ServiceStub(Path folder, int port) throws IOException, JSONException {
        this.folder = folder;
        JSONArray list = new JSONArray(Files.readString(folder.resolve("accounts.json")));
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        }
        // Without an executor one thread handles every request, so the state needs no locks.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = reply(exchange);
        } catch (Failure failure) {
            status = failure.status;
            reply = new JSONObject(Map.of("error", failure.getMessage())).toString();
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject(Map.of("error", "请求格式错误")).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private String reply(HttpExchange exchange) throws IOException, JSONException, Failure {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.equals("GET /downloads/android-version.json")) {
            return Files.readString(folder.resolve("android-version.json"));
        }
        if (route.equals("POST /api/auth/login")) {
            return login(body(exchange)).toString();
        }
        String token = exchange.getRequestHeaders().getFirst("x-linlibang-session");
        JSONObject user = token == null ? null : accounts.get(sessions.get(token));
        if (user == null) throw new Failure(401, "请先登录");
        switch (route) {
            case "GET /api/auth/session":
                return new JSONObject().put("user", user(user)).toString();
            case "POST /api/auth/logout":
                sessions.remove(token);
                return "{}";
            case "GET /api/tasks":
                JSONArray list = new JSONArray();
                for (JSONObject task : tasks.values()) {
                    list.put(new JSONObject(task.toString())
                            .put("user", accounts.get(task.getInt("publisherId")).getString("displayName")));
                }
                return new JSONObject().put("tasks", list).toString();
            case "POST /api/tasks":
                return new JSONObject().put("task", publish(user, body(exchange))).toString();
            default:
                if (!route.matches(CLAIM)) throw new Failure(404, "接口不存在");
        }
        JSONObject task = tasks.get(route.replaceFirst(CLAIM, "$1"));
        if (task == null) throw new Failure(404, "任务不存在");
        if (task.getInt("publisherId") == user.getInt("id")) throw new Failure(409, "不能领取自己发布的任务");
        if (!task.isNull("helperId")) throw new Failure(409, "任务已被领取");
        task.put("helperId", user.getInt("id")).put("status", "claimed");
        return new JSONObject().put("task", task).toString();
    }

    private JSONObject login(JSONObject request) throws JSONException, Failure {
        for (JSONObject account : accounts.values()) {
            if (account.getString("phone").equals(request.optString("phone"))
                    && account.getString("password").equals(request.optString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, account.getInt("id"));
                return new JSONObject().put("user", user(account)).put("sessionToken", token);
            }
        }
        throw new Failure(401, "手机号或密码错误");
    }

    /** Moves the reward from the publisher's points to frozenPoints. */
    private JSONObject publish(JSONObject user, JSONObject request) throws JSONException, Failure {
        int reward = request.getInt("rewardPoints");
        int points = user.getInt("points");
        if (reward <= 0 || reward > points) throw new Failure(400, "积分不足或数值无效");
        user.put("points", points - reward).put("frozenPoints", user.optInt("frozenPoints") + reward);
        Instant now = Instant.now();
        String id = "t" + (tasks.size() + 1);
        tasks.put(id, new JSONObject()
                .put("id", id)
                .put("publisherId", user.getInt("id"))
                .put("helperId", JSONObject.NULL)
                .put("category", request.getString("category"))
                .put("title", request.getString("category"))
                .put("points", reward)
                .put("status", "open")
                .put("createdAt", now.toString())
                .put("expiresAt", request.isNull("expiresInHours") ? JSONObject.NULL
                        : now.plus(Duration.ofHours(request.getInt("expiresInHours"))).toString()));
        return tasks.get(id);
    }

    /** The account as the API shows it: all but the password. */
    private static JSONObject user(JSONObject account) throws JSONException {
        JSONObject user = new JSONObject(account.toString());
        user.remove("password");
        return user;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
}
