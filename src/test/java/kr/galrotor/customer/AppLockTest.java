package kr.galrotor.customer;

import static kr.galrotor.customer.AppDriver.await;
import static kr.galrotor.customer.AppDriver.click;
import static kr.galrotor.customer.AppDriver.dialog;
import static kr.galrotor.customer.AppDriver.enter;
import static kr.galrotor.customer.AppDriver.find;
import static kr.galrotor.customer.AppDriver.gate;
import static kr.galrotor.customer.AppDriver.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences lock = app.getSharedPreferences("customer_app_lock", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;

    @Before public void deviceHasAScreenLock() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return controller.get();
    }

    /** A wrong PIN at the gate, answered once its message shows. */
    private void wrong() {
        TextView message = find(gate(), TextView.class, "密码不正确");
        if (message != null) message.setText("");
        unlock("0000");
        await(() -> find(gate(), TextView.class, "密码不正确") != null);
    }

    @Test public void pinTurnsOnLocksUnlocksChangesAndTurnsOff() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(2);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        enter("1234");
        enter("1234");
        await(() -> gate() != null);
        wrong();
        unlock("1234");
        await(() -> gate() == null);

        // Leaving the app locks it; changing the PIN needs the current one.
        controller.pause().stop();
        assertNotNull(gate());
        unlock("1234");
        await(() -> gate() == null);
        controller.restart().resume();
        shadowOf(activity).clickMenuItem(2);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        enter("0000");
        await(() -> find(dialog().getWindow().getDecorView(), TextView.class, "密码不正确") != null);
        enter("1234");
        await(() -> "新4位密码 / 새 비밀번호".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        enter("5678");
        enter("5678");
        await(() -> gate() != null);
        unlock("5678");
        await(() -> gate() == null);

        shadowOf(activity).clickMenuItem(2);
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        enter("5678");
        await(() -> !lock.getBoolean("enabled", false));
    }

    @Test public void afterFiveWrongPinsEvenTheRightOneWaitsForTheDelay() throws Exception {
        new PinStore(app).set("1234");
        start();
        for (int failures = 1; failures <= 5; failures++) wrong();
        unlock("1234");
        assertNotNull(find(gate(), TextView.class, "请稍后重试 / 잠시 후 재시도: 30秒"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        unlock("1234");
        await(() -> gate() == null);
    }

    @Test public void deviceCredentialRecoversOnlyWhenConfirmed() throws Exception {
        new PinStore(app).set("1234");
        MainActivity activity = start();
        Button forgot = find(gate(), Button.class, "忘记密码");
        forgot.performClick();
        Intent credential = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
        shadowOf(activity).receiveResult(credential, Activity.RESULT_CANCELED, null);
        assertTrue(gate() != null && lock.getBoolean("enabled", false));
        forgot.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(gate() == null && !lock.getBoolean("enabled", false));
    }
}
