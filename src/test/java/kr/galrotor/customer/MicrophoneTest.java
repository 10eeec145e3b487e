package kr.galrotor.customer;

import static kr.galrotor.customer.AppDriver.dialog;
import static kr.galrotor.customer.AppDriver.web;
import static kr.galrotor.customer.MainActivity.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Voice messages on the live chat: the WebView's part is played here. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    private PermissionRequest request(String origin, String resource) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{resource}; }
            @Override public void grant(String[] resources) { answers.add("granted " + resources[0]); }
            @Override public void deny() { answers.add("denied"); }
        };
    }

    private MainActivity chat(boolean microphone) {
        if (microphone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = AppDriver.start(new Intent(Intent.ACTION_MAIN));
        web(activity).loadUrl(HOME + "/live-chat");
        return activity;
    }

    private void ask(MainActivity activity, PermissionRequest request) {
        shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(request);
    }

    /** The page's answer to the lifecycle script. */
    private void lifecycle(MainActivity activity, String value) {
        ShadowWebView web = shadowOf(web(activity));
        assertTrue(web.getLastEvaluatedJavascript().contains("__galrotorAdminMedia"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    @Test public void heldMicrophoneIsGrantedOnceTheLifecycleScriptStands() {
        MainActivity activity = chat(true);
        ask(activity, request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        lifecycle(activity, "true");
        assertEquals(List.of("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    @Test public void osPromptGrantLeadsToTheGrantAndRefusalDenies() {
        MainActivity activity = chat(false);
        ask(activity, request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(AdminAudioPermission.REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        lifecycle(activity, "true");

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ask(activity, request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        activity.onRequestPermissionsResult(AdminAudioPermission.REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, "denied"), answers);
    }

    @Test public void bridgeAnswersPrepareAndShowsHelpAfterADenial() {
        MainActivity activity = chat(true);
        AppDriver.finish(activity, HOME + "/live-chat");
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("'prepare:'"));
        JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { answers.add(message); }
        };
        activity.microphone.handle("prepare:ab-1", Uri.parse(HOME), true, page);
        lifecycle(activity, "true");
        activity.microphone.handle("prepare:ab-2", Uri.parse(HOME), true, page);
        lifecycle(activity, "false");
        assertEquals(List.of("ab-1:granted", "ab-2:denied"), answers);
        activity.microphone.handle("denied-help:ab-2", Uri.parse(HOME), true, page);
        assertEquals("语音录制 · 麦克风", String.valueOf(shadowOf(dialog()).getTitle()));
    }

    @Test public void requestsAreDeniedOffTheChatFromElsewhereForOtherResourcesOrWhileOneWaits() {
        MainActivity activity = chat(true);
        ask(activity, request("https://elsewhere.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        ask(activity, request(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        ask(activity, request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        ask(activity, request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(List.of("denied", "denied", "denied"), answers);

        // The page changes before the lifecycle script answers: the waiting request is denied.
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, HOME + "/", null);
        web.loadUrl(HOME + "/");
        lifecycle(activity, "true");
        ask(activity, request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(List.of("denied", "denied", "denied", "denied", "denied"), answers);
    }
}
