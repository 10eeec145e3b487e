/*
 * Decides whether a web page in the WebView may use the microphone, granting a PermissionRequest
 * only while the activity is in the foreground and not destroyed, the WebView shows one of two
 * exact paths on one fixed HTTPS host, the request asks for audio capture alone, and RECORD_AUDIO
 * is held. At most one request is pending; request() may show a rationale dialog, askSystem() asks
 * Android with REQUEST_CODE, and the activity must route its permission results to
 * permissionResult(). Before granting, grantWhenReady() runs a bundled asset script in the page
 * and grants only on a "true" result. A help dialog can ask Android separately with
 * HELP_REQUEST_CODE and reopens after the answer. The owning activity must call pageStarted,
 * resume, pause, stopped and destroy from its page-load and lifecycle callbacks.
 */
package kr.galrotor.customer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class AdminAudioPermission {
    /**
     * permissionResult uses the two request codes to tell a prompt started by a page request from
     * one started by the help dialog.
     */
    static final int REQUEST_CODE = 402;
    static final int HELP_REQUEST_CODE = 403;

    private static final String AUDIO_PERMISSION = Manifest.permission.RECORD_AUDIO;

    private final Activity activity;
    private final WebView web;
    private final String lifecycleScript;
    /**
     * Holds the single web request still awaiting an answer; each path clears it before calling
     * grant or deny, so a request is answered once.
     */
    private PermissionRequest pending;
    private AlertDialog rationale;
    private AlertDialog help;
    /**
     * True while an Android permission prompt is open; new page requests are denied and help is
     * not shown until the result arrives.
     */
    private boolean osRequest;
    /**
     * Set when the help prompt's result arrives while interaction is not possible, so resume()
     * reopens help later.
     */
    private boolean helpResultPending;
    private boolean foreground;
    private boolean destroyed;

    AdminAudioPermission(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // Falls back to "false" so the page check never grants when the asset can't be read.
        String script = "false";
        try (InputStream input = activity.getAssets().open("admin-media-lifecycle.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Copies the asset in 4096-byte chunks until read returns -1 at end of stream.
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        lifecycleScript = script;
    }

    /**
     * Requires https, the exact host, a default or 443 port and no user info; a URL on port 8443
     * or a null Uri returns false.
     */
    static boolean trustedOrigin(Uri url) {
        return url != null
                && "https".equals(url.getScheme())
                && "shop.example".equals(url.getHost())
                && (url.getPort() == -1 || url.getPort() == 443)
                && url.getUserInfo() == null;
    }

    /**
     * Checks the WebView's current URL rather than the request origin, so a request is refused
     * once the page has navigated; the path must match exactly, so "/live-chat/" with a trailing
     * slash fails.
     */
    private boolean trustedPage() {
        String current = web.getUrl();
        if (current == null) return false;
        Uri uri = Uri.parse(current);
        String path = uri.getPath();
        return trustedOrigin(uri)
                && path != null
                && (path.equals("/live-chat") || path.equals("/consultation"));
    }

    boolean canInteract() {
        return !destroyed && foreground && trustedPage();
    }

    private boolean granted() {
        return activity.checkSelfPermission(AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Chooses Chinese when the stored locale is "zh-CN" or no locale is stored, because the
     * default is "zh-CN"; any other value gives Korean.
     */
    private String say(String korean, String chinese) {
        SharedPreferences preferences = activity.getSharedPreferences("customer_ui", Activity.MODE_PRIVATE);
        return "zh-CN".equals(preferences.getString("locale", "zh-CN"))
                ? chinese : korean;
    }

    void showHelp() {
        // Returns early while a web request or Android prompt is in progress, so the help dialog
        // never overlaps them.
        if (!canInteract() || pending != null || osRequest) return;
        dismissHelp();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(say("음성 녹음 · 마이크", "语音录制 · 麦克风"))
                .setMessage(granted()
                        ? say(
                                "앱 마이크 권한은 허용되어 있습니다. 상담 화면의 ‘음성 녹음’을 누른 뒤 녹음 완료 → 미리 듣기 → 첨부 전송 순서로 이용하세요. 자동 전송하지 않습니다.\n\n녹음이 안 되면 휴대폰의 ‘마이크 액세스’가 켜져 있는지 확인하고 통화나 다른 녹음 앱을 종료해 주세요.",
                                "应用麦克风权限已允许。请在咨询页面点‘录制语音’，完成后试听，再自行发送，不会自动发送。\n\n若仍无法录音，请检查手机的‘麦克风访问’开关，并结束通话或其他录音应用。")
                        : say(
                                "음성 메시지를 녹음하려면 마이크 사용을 한 번 허용해 주세요. ‘마이크 허용 요청’을 누르고 ‘앱 사용 중에만 허용’을 선택하세요.\n\n허용 창이 안 뜨면 ‘앱 설정 열기’ → 권한 → 마이크에서 허용할 수 있습니다. 휴대폰에 따라 메뉴 이름이 다를 수 있습니다. 글과 사진은 계속 사용할 수 있습니다.",
                                "录制语音需要您允许使用麦克风。请点‘请求麦克风权限’，选择‘仅在使用应用时允许’。\n\n若没有弹窗，请点‘打开应用设置’→权限→麦克风进行允许。不同手机的菜单名称可能不同，文字和图片仍可使用。"))
                .setNegativeButton(say("닫기", "关闭"), (dialog, which) -> dismissHelp())
                .setOnCancelListener(dialog -> dismissHelp());
        if (!granted()) {
            builder.setPositiveButton(say("마이크 허용 요청", "请求麦克风权限"), (dialog, which) -> {
                dismissHelp();
                // Rechecks state at click time because the page, foreground state or a pending
                // request may have changed while the dialog was open.
                if (!canInteract() || osRequest || pending != null) return;
                osRequest = true;
                try {
                    activity.requestPermissions(new String[]{AUDIO_PERMISSION}, HELP_REQUEST_CODE);
                } catch (RuntimeException ignored) {
                    // If requestPermissions throws, the flag is reset and help is reopened so the
                    // user is not left without a dialog.
                    osRequest = false;
                    showHelp();
                }
            }).setNeutralButton(say("앱 설정 열기", "打开应用设置"), (dialog, which) -> openSettings());
        } else {
            builder.setPositiveButton(say("앱 설정 열기", "打开应用设置"), (dialog, which) -> openSettings());
        }
        help = builder.create();
        help.show();
    }

    private void openSettings() {
        dismissHelp();
        if (!canInteract()) return;
        // Denies any pending web request, since the user is leaving the app for the settings
        // screen.
        cancel();
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException ignored) {
            // Shows manual directions when no settings screen can be started; storing it in help
            // lets dismissHelp and later calls close it.
            help = new AlertDialog.Builder(activity)
                    .setMessage(say(
                            "휴대폰 설정 → 애플리케이션 → SUPPORTAPP → 권한 → 마이크에서 허용해 주세요.",
                            "请前往手机设置→应用→SUPPORTAPP→权限→麦克风，选择允许。"))
                    .setPositiveButton(say("확인", "确定"), (dialog, which) -> dismissHelp())
                    .create();
            help.show();
        }
    }

    private void dismissHelp() {
        // Clears the field before dismissing so a nested or repeated call finds nothing left to
        // dismiss.
        AlertDialog current = help;
        help = null;
        if (current != null) current.dismiss();
    }

    /**
     * Accepts exactly one resource, and only audio capture; a request for both audio and video
     * capture is refused.
     */
    private boolean allowed(PermissionRequest request) {
        String[] resources = request.getResources();
        return !destroyed
                && foreground
                && trustedPage()
                && trustedOrigin(request.getOrigin())
                && resources != null
                && resources.length == 1
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
    }

    void request(PermissionRequest request) {
        // A second request arriving while one is pending or an Android prompt is open is denied at
        // once instead of replacing the first.
        if (!allowed(request) || osRequest || pending != null) {
            request.deny();
            return;
        }
        dismissHelp();
        pending = request;
        // With RECORD_AUDIO already granted, no dialog is shown and only the page script check
        // remains.
        if (activity.checkSelfPermission(AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            grantWhenReady(request);
            return;
        }
        // The rationale appears only when Android reports it should; the cancel button and
        // dismissing the dialog both deny the request.
        if (activity.shouldShowRequestPermissionRationale(AUDIO_PERMISSION)) {
            SharedPreferences preferences = activity.getSharedPreferences("customer_ui", Activity.MODE_PRIVATE);
            boolean chinese = "zh-CN".equals(preferences.getString("locale", "zh-CN"));
            rationale = new AlertDialog.Builder(activity)
                    .setMessage(chinese
                            ? "发送语音消息需要使用麦克风。录音后可试听，再自行发送；取消后仍可使用文字和图片。"
                            : "음성 메시지 녹음에 마이크가 필요합니다. 녹음 후 확인해서 직접 전송하며, 취소해도 글과 사진은 사용할 수 있습니다.")
                    .setPositiveButton(chinese ? "继续" : "계속", (dialog, which) -> {
                        // Cleared before asking Android so a later dismissRationale does not close
                        // an already answered dialog.
                        rationale = null;
                        askSystem(request);
                    })
                    .setNegativeButton(chinese ? "取消" : "취소", (dialog, which) -> cancel(request))
                    .setOnCancelListener(dialog -> cancel(request))
                    .create();
            rationale.show();
            return;
        }
        askSystem(request);
    }

    private void askSystem(PermissionRequest request) {
        // The rationale may have stayed open a long time, so the request must still be the pending
        // one and still pass allowed().
        if (pending != request || !allowed(request)) {
            cancel(request);
            return;
        }
        osRequest = true;
        try {
            activity.requestPermissions(new String[]{AUDIO_PERMISSION}, REQUEST_CODE);
        } catch (RuntimeException ignored) {
            osRequest = false;
            cancel(request);
        }
    }

    void permissionResult(int requestCode, String[] permissions, int[] results) {
        // A help-prompt result grants nothing itself; help is reopened to show the new state, or
        // deferred to resume() if the activity is not interactive.
        if (requestCode == HELP_REQUEST_CODE) {
            osRequest = false;
            helpResultPending = true;
            if (canInteract()) {
                helpResultPending = false;
                showHelp();
            }
            return;
        }
        if (requestCode != REQUEST_CODE) return;
        osRequest = false;
        // Anything other than a single granted RECORD_AUDIO result denies the pending request.
        if (permissions.length != 1
                || !AUDIO_PERMISSION.equals(permissions[0])
                || results.length != 1
                || results[0] != PackageManager.PERMISSION_GRANTED) {
            cancel();
            return;
        }
        PermissionRequest request = pending;
        // When the activity is in the background the request stays pending and resume() grants or
        // denies it.
        if (request != null && foreground) {
            grantWhenReady(request);
        }
    }

    private void grantWhenReady(PermissionRequest request) {
        if (pending != request || !allowed(request)) {
            cancel(request);
            return;
        }
        // The callback receives the script's result encoded as JSON, so only a script ending in
        // boolean true yields the string "true"; the "false" fallback never grants.
        web.evaluateJavascript(lifecycleScript, result -> {
            // Evaluation is asynchronous; if the request was answered or replaced meanwhile, the
            // callback does nothing.
            if (pending != request) return;
            if (!"true".equals(result)
                    || !allowed(request)
                    || activity.checkSelfPermission(AUDIO_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                cancel(request);
                return;
            }
            pending = null;
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        });
    }

    /**
     * The WebView withdrew this request, so it is dropped without calling deny.
     */
    void requestCanceled(PermissionRequest request) {
        if (pending == request) {
            pending = null;
            dismissRationale();
        }
    }

    /**
     * Compares with pending so a stale callback never denies a newer request.
     */
    private void cancel(PermissionRequest request) {
        if (pending == request) cancel();
    }

    /**
     * Denies the pending request and closes the rationale; with nothing pending it only closes the
     * dialog.
     */
    void cancel() {
        PermissionRequest request = pending;
        pending = null;
        dismissRationale();
        if (request != null) request.deny();
    }

    private void dismissRationale() {
        AlertDialog dialog = rationale;
        rationale = null;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * A new page load closes help, denies any pending request and drops a deferred help reopen.
     */
    void pageStarted() {
        helpResultPending = false;
        dismissHelp();
        cancel();
    }

    void resume() {
        foreground = true;
        if (trustedPage()) {
            // Optional chaining makes the call a no-op when the page has not defined the helper
            // object.
            web.evaluateJavascript("window.__galrotorAdminMedia?.resume();", null);
        }
        // Returning from settings or a finished prompt: grant if permission is now held, otherwise
        // deny.
        if (!osRequest && pending != null) {
            if (activity.checkSelfPermission(AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                grantWhenReady(pending);
            } else {
                cancel();
            }
        }
        if (helpResultPending && canInteract()) {
            helpResultPending = false;
            showHelp();
        }
    }

    void pause() {
        foreground = false;
        if (trustedPage()) {
            web.evaluateJavascript("window.__galrotorAdminMedia?.pause();", null);
        }
    }

    void stopped() {
        cancel();
    }

    /**
     * Pausing first clears foreground, and setting destroyed makes every later allowed() and
     * canInteract() check fail.
     */
    void destroy() {
        pause();
        destroyed = true;
        dismissHelp();
        cancel();
    }
}
