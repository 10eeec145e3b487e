package kr.galrotor.customer;

import static kr.galrotor.customer.AppDriver.await;
import static kr.galrotor.customer.AppDriver.dialog;
import static kr.galrotor.customer.AppDriver.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;


import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Reply notifications against the shop's customer-push stand-in (stubs/ShopServer.java). */
@RunWith(RobolectricTestRunner.class)
public class CustomerPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences push = app.getSharedPreferences("customer_push", Context.MODE_PRIVATE);
    private MainActivity activity;

    @Before public void signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie(MainActivity.HOME, "session=customer-1");
        activity = AppDriver.start(new Intent(Intent.ACTION_MAIN));
    }

    @After public void reset() { FirebaseApp.clearInstancesForTest(); }

    private void turnOn() {
        shadowOf(activity).clickMenuItem(1);
        AppDriver.click(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> push.getBoolean("registered", false));
    }

    @Test public void turningOnRegistersAndTurningOffRemoves() throws Exception {
        turnOn();
        assertTrue(message(dialog()).startsWith("咨询回复提醒已连接"));
        String id = push.getString("id", "");
        assertFalse(id.isEmpty() || push.getString("generation", "").isEmpty());

        shadowOf(activity).clickMenuItem(1);
        AppDriver.click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(push.getBoolean("enabled", true) || push.contains("id"));
        AppDriver.settle();
        // The app's removal ran first, so none is left on the server.
        JSONObject reply = CustomerPush.request("session=customer-1", new JSONObject().put("action", "remove").put("id", id));
        assertFalse(reply.getBoolean("removed"));
    }

    @Test public void refusedSessionClearsTheBindingAndAsksForLogin() throws Exception {
        turnOn();
        CookieManager.getInstance().removeAllCookies(null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        AppDriver.finish(activity, MainActivity.HOME + "/");
        await(() -> !push.getBoolean("registered", true));
        assertFalse(push.contains("id") || push.contains("generation"));
        assertTrue(push.getString("status", "").startsWith("请先登录客户账号"));
    }

    private Map<String, String> reply(String deliveryId, String generation, long expiresAt) {
        Map<String, String> data = new HashMap<>();
        data.put("deliveryId", deliveryId);
        data.put("generation", generation);
        data.put("expiresAt", Long.toString(expiresAt));
        data.put("notificationPath", "/live-chat");
        data.put("threadId", "0f8fad5b-d9cb-469f-a165-70867728950e");
        return data;
    }

    @Test public void replyPushPostsOneNotificationPerDelivery() {
        turnOn();
        CustomerMessagingService service = Robolectric.setupService(CustomerMessagingService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String generation = push.getString("generation", "");
        long now = ShadowSystemClock.currentTimeMillis();
        service.onMessageReceived(new RemoteMessage(reply("d-1", generation, now + 60000)));
        service.onMessageReceived(new RemoteMessage(reply("d-1", generation, now + 60000)));
        service.onMessageReceived(new RemoteMessage(reply("d-2", "another", now + 60000)));
        service.onMessageReceived(new RemoteMessage(reply("d-3", generation, now - 1)));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test public void newTokenMakesTheNextSyncRegisterAgain() {
        turnOn();
        String id = push.getString("id", "");
        Robolectric.setupService(CustomerMessagingService.class).onNewToken("token-2");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        AppDriver.finish(activity, MainActivity.HOME + "/");
        await(() -> !push.getBoolean("refresh", true));
        assertNotEquals(id, push.getString("id", ""));
    }

    @Test public void newStartInitialisesFirebaseFromTheStoredConfigOfThisProject() throws Exception {
        JSONObject config = new JSONObject().put("packageName", "kr.galrotor.customer").put("projectId", "your-firebase-project-id")
                .put("appId", "1:100000000001:android:0a1b2c3d").put("apiKey", "key").put("senderId", "100000000001");
        SharedPreferences stored = app.getSharedPreferences("customer_config", Context.MODE_PRIVATE);
        stored.edit().putString("firebase", config.toString()).commit();
        app.onCreate();
        assertEquals(1, FirebaseApp.getApps(app).size());

        FirebaseApp.clearInstancesForTest();
        stored.edit().putString("firebase", config.put("projectId", "another-project").toString()).commit();
        app.onCreate();
        assertTrue(FirebaseApp.getApps(app).isEmpty());
    }

    @Test public void requestFailsOnAnErrorStatusOrAnOversizedBody() {
        IOException status = assertThrows(IOException.class,
                () -> CustomerPush.request("session=customer-1", new JSONObject().put("action", "unknown")));
        assertEquals("unavailable", status.getMessage());
        IOException size = assertThrows(IOException.class, () -> CustomerPush.request("session=" + "x".repeat(17000), null));
        assertEquals("size", size.getMessage());
    }
}
