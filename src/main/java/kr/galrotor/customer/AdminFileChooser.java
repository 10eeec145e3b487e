/*
 * Connects a WebView file input to the system document picker and checks the files that come back.
 * show() stores the page callback and starts the picker with REQUEST_CODE; the activity must pass
 * that result to result(). The callback is answered through complete(), with null on cancel or
 * failure. A selection is accepted only if it holds at most 20 content URIs, one in single mode,
 * each from another app's provider and openable for reading; otherwise the whole selection is
 * refused and a toast is shown.
 */
package kr.galrotor.customer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.util.LinkedHashSet;

final class AdminFileChooser {
    static final int REQUEST_CODE = 7;

    private final Activity activity;
    private ValueCallback<Uri[]> pending;
    private boolean multiple;

    AdminFileChooser(Activity activity) {
        this.activity = activity;
    }

    boolean show(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Answers any earlier callback with null so the page is not left waiting on it.
        cancel();
        pending = callback;
        multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        // Only single and multiple file selection are supported.
        if (params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN
                && !multiple) {
            // Modes other than open and open-multiple are answered with null; returning true still
            // tells the WebView the chooser was handled.
            cancel();
            return true;
        }
        try {
            Intent intent = params.createIntent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException | SecurityException exception) {
            cancel();
            unavailable();
        }
        return true;
    }

    void result(int resultCode, Intent data) {
        // A result that arrives with no callback waiting is ignored.
        if (pending == null) return;
        Uri[] raw = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        if (raw == null || raw.length == 0) {
            cancel();
            return;
        }
        // Two files in single mode or 21 files in multiple mode reject the entire selection.
        if ((!multiple && raw.length != 1) || raw.length > 20) {
            cancel();
            unavailable();
            return;
        }
        // A LinkedHashSet drops duplicate URIs while keeping the picked order.
        LinkedHashSet<Uri> accepted = new LinkedHashSet<>();
        try {
            for (Uri uri : raw) {
                // Refuses non-content URIs, URIs without an authority, and authorities beginning
                // with this app's package name.
                if (uri == null || !"content".equals(uri.getScheme())
                        || uri.getAuthority() == null
                        || uri.getAuthority().startsWith(activity.getPackageName())) {
                    cancel();
                    unavailable();
                    return;
                }
                // Opening the file for reading confirms access; the descriptor is closed right
                // after the check.
                try (AssetFileDescriptor descriptor = activity.getContentResolver()
                        .openAssetFileDescriptor(uri, "r")) {
                    if (descriptor == null) {
                        cancel();
                        unavailable();
                        return;
                    }
                }
                accepted.add(uri);
            }
            complete(accepted.toArray(new Uri[0]));
        } catch (Exception exception) {
            cancel();
            unavailable();
        }
    }

    void cancel() {
        complete(null);
    }

    private void complete(Uri[] result) {
        ValueCallback<Uri[]> callback = pending;
        pending = null;
        if (callback != null) callback.onReceiveValue(result);
    }

    private void unavailable() {
        // Uses the same locale rule as the microphone dialogs: "zh-CN", or no stored locale, gives
        // Chinese text.
        SharedPreferences preferences = activity.getSharedPreferences(
                "customer_ui", Activity.MODE_PRIVATE);
        String locale = preferences.getString("locale",
                "zh-CN");
        Toast.makeText(activity,
                "zh-CN".equals(locale)
                        ? "无法读取此文件，请重新选择图片或语音文件。"
                        : "파일을 읽을 수 없습니다. 사진이나 음성 파일을 다시 선택해 주세요.",
                Toast.LENGTH_LONG).show();
    }
}
