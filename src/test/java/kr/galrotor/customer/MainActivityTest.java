package kr.galrotor.customer;

import static kr.galrotor.customer.AppDriver.await;
import static kr.galrotor.customer.AppDriver.dialog;
import static kr.galrotor.customer.AppDriver.finish;
import static kr.galrotor.customer.AppDriver.web;
import static kr.galrotor.customer.MainActivity.HOME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String THREAD = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void shopOpensAndExternalLinksGoToTheBrowser() {
        MainActivity activity = AppDriver.start(new Intent(Intent.ACTION_MAIN));
        WebView web = web(activity);
        assertEquals(HOME + "/", shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HOME + "/live-chat"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/a"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/a", browser.getDataString());
    }

    @Test public void loginNoticeShowsOnACustomerPageAfterAConfirmedLogin() throws Exception {
        CookieManager.getInstance().setCookie(HOME, "session=customer-1");
        MainActivity activity = AppDriver.start(new Intent(Intent.ACTION_MAIN));
        finish(activity, HOME + "/login");
        AppDriver.settle();
        assertNull(dialog());
        // The login changes while its probe is out: that answer is not shown for the new cookie.
        finish(activity, HOME + "/");
        CookieManager.getInstance().setCookie(HOME, "session=customer-2");
        AppDriver.settle();
        assertNull(dialog());
        finish(activity, HOME + "/");
        AppDriver.settle();
        assertEquals("开启咨询回复提醒", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        AppDriver.click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(app.getSharedPreferences("customer_push", Context.MODE_PRIVATE).getBoolean("introShown", false));
    }

    private Intent tap(String generation) {
        return new Intent(app, MainActivity.class).putExtra("notificationPath", "/live-chat")
                .putExtra("threadId", THREAD).putExtra("notificationGeneration", generation);
    }

    @Test public void notificationTapOpensItsChatAfterTheUnlock() throws Exception {
        app.getSharedPreferences("customer_push", Context.MODE_PRIVATE).edit().putString("generation", "g-1").commit();
        new PinStore(app).set("1234");
        MainActivity activity = AppDriver.start(tap("g-1"));
        assertEquals(HOME + "/", shadowOf(web(activity)).getLastLoadedUrl());
        AppDriver.unlock("1234");
        await(() -> (HOME + "/live-chat?thread=" + THREAD).equals(shadowOf(web(activity)).getLastLoadedUrl()));
        web(activity).loadUrl(HOME + "/");
        activity.onNewIntent(tap("g-0"));
        assertEquals(HOME + "/", shadowOf(web(activity)).getLastLoadedUrl());
    }

    /** Another app's files: a content provider that serves the files it is asked for. */
    public static final class Files extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("pick", ".m4a");
                file.deleteOnExit();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException error) { throw new FileNotFoundException(error.getMessage()); }
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Uri[] pick(MainActivity activity, Intent result) {
        Uri[][] answer = {{Uri.EMPTY}};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"audio/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"); }
        };
        assertTrue(shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), value -> answer[0] = value, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        return answer[0];
    }

    private static Intent picked(String... uris) {
        ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    @Test public void pickedFileReachesThePageUnlessInternalUnreadableOrTooMany() {
        Robolectric.setupContentProvider(Files.class, "files.example");
        MainActivity activity = AppDriver.start(new Intent(Intent.ACTION_MAIN));
        Uri voice = Uri.parse("content://files.example/voice.m4a");
        assertArrayEquals(new Uri[]{voice}, pick(activity, new Intent().setData(voice)));
        assertNull(pick(activity, new Intent().setData(Uri.parse("content://kr.galrotor.customer.files/a"))));
        assertNull(pick(activity, new Intent().setData(Uri.parse("content://unknown.example/a"))));
        String[] many = new String[21];
        for (int i = 0; i < many.length; i++) many[i] = "content://files.example/" + i;
        assertNull(pick(activity, picked(many)));
    }
}
