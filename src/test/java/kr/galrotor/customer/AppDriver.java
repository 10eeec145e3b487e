package kr.galrotor.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person and the WebView would, under Robolectric. */
final class AppDriver {
    private AppDriver() {}

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView web(MainActivity activity) { return (WebView) shadowOf(activity).getContentView(); }

    /** The page finished loading url, as the WebView reports it. */
    static void finish(MainActivity activity, String url) {
        WebView web = web(activity);
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Taps a dialog button; the dialog answers on the main thread. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type under root whose text starts with text ("" for any). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (!(root instanceof TextView) || ((TextView) root).getText().toString().startsWith(text)))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** The lock gate while it is up, else null. */
    static View gate() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
        return root != null && find(root, Button.class, "解锁") != null ? root : null;
    }

    /** Types the PIN into the lock gate and taps 解锁. */
    static void unlock(String pin) {
        find(gate(), EditText.class, "").setText(pin);
        find(gate(), Button.class, "解锁").performClick();
    }

    /** Types the PIN into the open PIN dialog and confirms it. */
    static void enter(String pin) {
        find(dialog().getWindow().getDecorView(), EditText.class, "").setText(pin);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    static String message(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getMessage()); }

    /** Lets the main thread and the app's worker threads run until the condition holds. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Runs CustomerPush's queued requests and their replies to the end. */
    static void settle() throws Exception {
        Field field = CustomerPush.class.getDeclaredField("IO");
        field.setAccessible(true);
        ExecutorService io = (ExecutorService) field.get(null);
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            io.submit(() -> {}).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
