/*
 * Manages this device's push registration with the shop's customer-push endpoint, using the
 * WebView login cookie as the credential. sync fetches status and Firebase config on one
 * background thread. It returns to the UI thread to initialize Firebase and get a token, posts the
 * token back, and stores the returned id and generation in the customer_push preferences. The
 * epoch counter cancels in-flight work: stop and clearBinding bump it, and disable bumps it
 * through clearBinding. Every callback drops its result if the epoch, the cookie or the stopped
 * flag has changed. observeLogin runs one login probe at a time and hands the result to the
 * activity.
 */
package kr.galrotor.customer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CustomerPush {
    static final String API = "https://shop.example/api/customer-push";
    /**
     * A static single-thread executor, so network calls from every instance run one after another
     * in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    /**
     * busy blocks overlapping sync runs until a success, stale or failure callback clears it.
     * stopped is set by stop, and nothing here clears it.
     */
    private boolean busy, stopped;
    /**
     * Coalesces login probes: a call made while a probe runs only sets loginProbeAgain, so one
     * more probe starts after the current one finishes.
     */
    private boolean loginProbeBusy, loginProbeAgain;
    /**
     * Callbacks capture this value when their work starts and act only if it is still unchanged
     * when they finish.
     */
    private int epoch;
    /**
     * Start time of the last sync request, used to throttle quiet syncs to one per 15 seconds.
     */
    private long lastAttempt;
    /**
     * The cookie behind the current successful registration; if it is unchanged, a quiet sync can
     * skip the network.
     */
    private String connectedCookie = "";

    CustomerPush(MainActivity host) { activity = host; CustomerMessagingService.channel(host); }
    private SharedPreferences state() { return activity.getSharedPreferences("customer_push", Context.MODE_PRIVATE); }
    /**
     * Null from the CookieManager becomes empty, so callers can compare the value and test
     * isEmpty.
     */
    private String cookie() { String value = CookieManager.getInstance().getCookie(API); return value == null ? "" : value; }
    void stop() { stopped = true; epoch++; }

    void observeLogin() {
        // A probe is only wanted before the intro has been shown and while push is still off.
        if (stopped || state().getBoolean("introShown", false) || state().getBoolean("enabled", false)) return;
        if (loginProbeBusy) { loginProbeAgain = true; return; }
        String cookieValue = cookie();
        if (cookieValue.isEmpty()) return;
        int operation = epoch; loginProbeBusy = true;
        IO.execute(() -> {
            String confirmedUserId = null;
            // Any failure, including a 401 or 403, leaves userId null, while a reply without
            // userId gives an empty string.
            try { confirmedUserId = request(cookieValue, null).optString("userId", ""); } catch (Exception ignored) {}
            final String userId = confirmedUserId;
            activity.runOnUiThread(() -> {
                loginProbeBusy = false;
                if (stopped) return;
                // A probe started before an epoch change has its result dropped, but a pending
                // rerun request still starts a fresh probe. The activity gets both the cookie the
                // probe used and the current one.
                if (operation == epoch) activity.loginConfirmed(userId, cookieValue, cookie());
                if (loginProbeAgain) { loginProbeAgain = false; observeLogin(); }
            });
        });
    }

    String summary() {
        String summary = state().getString("status", "消息提醒尚未开启。登录后点“开启咨询回复提醒”。\n로그인 후 상담 답변 알림을 켜주세요.");
        summary += "\n\n提示音由手机的通知音量、静音和勿扰设置决定。\n소리는 휴대폰 알림 음량·무음·방해 금지 설정을 따릅니다.";
        return summary;
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, with the given cookie and a fixed
     * Origin. A 401 or 403 becomes SecurityException, which failed treats as logged out, and any
     * other non-200 status becomes IOException.
     */
    static JSONObject request(String cookieValue, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API).openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        connection.setRequestProperty("Cookie", cookieValue); connection.setRequestProperty("Origin", "https://shop.example");
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) throw new SecurityException("login");
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024]; int read;
                // Caps the body at 16384 bytes. A 16000-byte body followed by a 1024-byte read
                // would reach 17024, so it throws before writing.
                while ((read = input.read(buffer)) != -1) { if (output.size() + read > 16384) throw new IOException("size"); output.write(buffer, 0, read); }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Forgets the registration locally and cancels all notifications. enabled is left as it is, so
     * a later sync can register again.
     */
    void clearBinding() {
        epoch++;
        connectedCookie = "";
        state().edit().remove("id").remove("generation").remove("userId").putBoolean("registered", false).apply();
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    void disable() {
        // The cookie and id are read before clearBinding removes the id, so the server removal
        // request can still name it.
        String cookieValue = cookie(); String id = state().getString("id", "");
        clearBinding();
        state().edit().putBoolean("enabled", false).putString("status", "此设备的咨询提醒已关闭。\n이 기기의 상담 알림을 껐습니다.").apply();
        activity.status(summary());
        // The removal runs in the background and its failure is ignored. Nothing is sent if no id
        // was stored.
        if (!id.isEmpty()) IO.execute(() -> { try { request(cookieValue, new JSONObject().put("action", "remove").put("id", id)); } catch (Exception ignored) {} });
    }

    /**
     * showErrors marks a user-driven sync: it bypasses the throttle and the already-registered
     * shortcut, and it reports status to the activity.
     */
    void sync(boolean showErrors) {
        if (stopped || busy || !state().getBoolean("enabled", false)) return;
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!manager.areNotificationsEnabled()) {
            state().edit().putString("status", "请在手机设置中允许通知。\n휴대폰 설정에서 알림을 허용해 주세요.").apply();
            if (showErrors) activity.status(summary());
            return;
        }
        String cookieValue = cookie(); long now = System.currentTimeMillis();
        // lastAttempt is set only when a request actually starts, so skipped calls do not extend
        // the 15-second window.
        if (!showErrors && now - lastAttempt < 15000) return;
        // A quiet sync also stops here when the same cookie is already registered and no refresh
        // is pending.
        if (!showErrors && cookieValue.equals(connectedCookie) && state().getBoolean("registered", false) && !state().getBoolean("refresh", false)) return;
        busy = true; lastAttempt = now; int operation = epoch;
        IO.execute(() -> {
            try {
                JSONObject status = request(cookieValue, null);
                // The server must return a userId, ready set to true, and a Firebase config for
                // this package before a token is requested.
                String userId = status.getString("userId"); if (!status.optBoolean("ready")) throw new IOException("not_ready");
                JSONObject firebase = status.getJSONObject("firebase");
                if (!"kr.galrotor.customer".equals(firebase.optString("packageName"))) throw new IOException("config");
                FirebaseOptions options = CustomerApplication.options(firebase);
                activity.runOnUiThread(() -> {
                    // Drops the result if stop, clearBinding or disable ran, or the login cookie
                    // changed, while the status request was in flight.
                    if (stopped || operation != epoch || !cookieValue.equals(cookie())) { busy = false; return; }
                    // When the user differs from the stored one, the old generation and the
                    // notifications are discarded before registering again.
                    if (!userId.equals(state().getString("userId", ""))) {
                        state().edit().remove("generation").putBoolean("registered", false).apply();
                        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    }
                    try {
                        activity.getSharedPreferences("customer_config", Context.MODE_PRIVATE).edit().putString("firebase", firebase.toString()).apply();
                        // FirebaseApp is initialized only when none exists in the process, so
                        // later syncs only store the fetched config.
                        if (FirebaseApp.getApps(activity).isEmpty()) FirebaseApp.initializeApp(activity, options);
                        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> IO.execute(() -> {
                            try {
                                JSONObject reply = request(cookieValue, new JSONObject().put("action", "register").put("token", token));
                                String id = reply.getString("id"); String generation = reply.getString("generation");
                                // An empty id or generation counts as a failure, so registered is
                                // never set without both values.
                                if (id.isEmpty() || generation.isEmpty()) throw new IOException("registration");
                                activity.runOnUiThread(() -> {
                                    busy = false;
                                    // Besides the epoch and cookie checks, push must still be
                                    // enabled when the registration reply arrives.
                                    if (!stopped && operation == epoch && cookieValue.equals(cookie()) && state().getBoolean("enabled", false)) {
                                        connectedCookie = cookieValue;
                                        state().edit().putString("id", id).putString("generation", generation).putString("userId", userId).putBoolean("registered", true).putBoolean("refresh", false).putString("status", "咨询回复提醒已连接。实际接收和声音请在手机上确认。\n상담 알림 연결 완료. 실제 수신과 소리는 휴대폰에서 확인해 주세요.").apply();
                                        if (showErrors) activity.status(summary());
                                    }
                                });
                            } catch (Exception error) { failed(error, showErrors, operation); }
                        })).addOnFailureListener(error -> failed(error, showErrors, operation));
                    } catch (Exception error) { failed(error, showErrors, operation); }
                });
            } catch (Exception error) { failed(error, showErrors, operation); }
        });
    }

    /**
     * busy is cleared even for stale operations, so the next sync can start. Status changes apply
     * only to the current epoch.
     */
    private void failed(Exception error, boolean showErrors, int operation) {
        activity.runOnUiThread(() -> {
            busy = false; if (stopped || operation != epoch) return;
            boolean login = error instanceof SecurityException;
            // A 401 or 403 means the cookie no longer identifies a customer, so the local binding
            // is cleared.
            if (login) clearBinding();
            state().edit().putString("status", login ? "请先登录客户账号，再开启消息提醒。\n고객 계정으로 로그인한 뒤 알림을 켜주세요." : "暂时未连接消息提醒，请稍后重试。聊天仍可正常使用。\n알림이 아직 연결되지 않았습니다. 채팅은 계속 이용할 수 있습니다.").apply();
            if (showErrors) activity.status(summary());
        });
    }
}
