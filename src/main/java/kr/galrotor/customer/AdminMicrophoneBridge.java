/*
 * Loads a preflight script from assets and, when web message listeners are supported, registers a
 * main-frame channel and injects the script at document start and after each page load. Messages
 * of the form action:id drive one pending synthetic PermissionRequest handed to
 * AdminAudioPermission, whose grant or deny posts id:granted or id:denied back through the reply
 * proxy. Call navigated on each navigation to reset pending state.
 */
package kr.galrotor.customer;

import android.app.Activity;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

// Bridges microphone permission requests from the administrator page's preflight script
// to AdminAudioPermission and replies with the outcome for each request id.
final class AdminMicrophoneBridge {
    private final WebView web; private final AdminAudioPermission permission;
    /**
     * lastGranted holds the id of the most recently answered request, whether it was granted or
     * denied.
     */
    private final boolean enabled; private final String script; private int epoch;
    private String lastGranted, activeId; private PermissionRequest active;

    AdminMicrophoneBridge(Activity activity, WebView web, AdminAudioPermission permission) {
        this.web = web; this.permission = permission;
        String source = "false";
        boolean loaded = false;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        try (InputStream in = activity.getAssets().open("admin-microphone-preflight.js");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            source = new String(out.toByteArray(), StandardCharsets.UTF_8);
            loaded = true;
        } catch (Exception ignored) { loaded = false; }
        }
        script = source;
        // enabled stays false when the listener feature is missing or the asset cannot be read, so
        // nothing is registered and pageFinished does nothing.
        enabled = loaded;
        // Main-frame string channel limited to the app origin.
        if (enabled) {
            WebViewCompat.addWebMessageListener(web, "GalrotorMicrophone",
                    Collections.singleton("https://shop.example"),
                    (view, message, uri, main, proxy) -> handle(message.getData(), uri, main, proxy));
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                WebViewCompat.addDocumentStartJavaScript(web, script, Collections.singleton("https://shop.example"));
        }
    }
    void pageFinished() { if (enabled && permission.canInteract()) web.evaluateJavascript(script, null); }
    /**
     * Clearing active makes a later grant or deny from the old page's request return without
     * replying.
     */
    void navigated() { epoch++; lastGranted = null; active = null; activeId = null; }
    void handle(String value, Uri origin, boolean main, JavaScriptReplyProxy reply) {
        if (!main || !AdminAudioPermission.trustedOrigin(origin) || !permission.canInteract() || value == null || value.length() > 100) return;
        // Limit -1 keeps trailing empty fields, so "prepare:" splits into two parts and its empty
        // id then fails the pattern.
        String[] parts = value.split(":", -1);
        if (parts.length != 2 || !parts[1].matches("[A-Za-z0-9-]{1,64}")) return;
        String id = parts[1]; int generation = epoch;
        // Error and denied-help act only on the last answered id and clear it, so help opens at
        // most once per answer.
        if ("error".equals(parts[0]) && id.equals(lastGranted)) { lastGranted = null; permission.showHelp(); return; }
        if ("denied-help".equals(parts[0])) { if (id.equals(lastGranted)) { lastGranted = null; permission.showHelp(); } return; }
        if ("cancel".equals(parts[0])) { if (id.equals(activeId)) permission.cancel(); return; }
        if (!"prepare".equals(parts[0])) return;
        // Only one request may be pending; a second prepare is denied immediately.
        if (active != null) { send(reply, id, false); return; }

        active = new PermissionRequest() {
            @Override public Uri getOrigin() { return origin; }
            @Override public String[] getResources() { return new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE }; }
            @Override public void grant(String[] ignored) { complete(true); }
            @Override public void deny() { complete(false); }
            private void complete(boolean granted) {
                if (active != this) return; active = null; activeId = null;
                if (generation != epoch) return; lastGranted = id;
                // A grant still goes out as denied if the permission can no longer interact when
                // the answer arrives.
                send(reply, id, granted && permission.canInteract());
            }
        };
        activeId = id; permission.request(active);
    }
    private void send(JavaScriptReplyProxy proxy, String id, boolean granted) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // Runtime exceptions from posting are swallowed, so a failed reply never reaches the
        // caller.
        try { proxy.postMessage(id + (granted ? ":granted" : ":denied")); }
        catch (RuntimeException ignored) { }
    }
}
