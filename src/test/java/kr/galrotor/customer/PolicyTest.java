package kr.galrotor.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on. */
public class PolicyTest {
    @Test public void pinIsExactlyFourAsciiDigits() {
        assertTrue(PinPolicy.valid("0429"));
        assertFalse(PinPolicy.valid(null));
        assertFalse(PinPolicy.valid("123"));
        assertFalse(PinPolicy.valid("12345"));
        assertFalse(PinPolicy.valid("12a4"));
        assertFalse(PinPolicy.valid("١٢٣٤"));
        assertFalse(PinPolicy.valid("１２３４"));
    }

    @Test public void pinDelayStartsAtTheFifthFailureDoublesAndStopsAtAnHour() {
        assertEquals(0, PinPolicy.delay(4));
        assertEquals(30000, PinPolicy.delay(5));
        assertEquals(60000, PinPolicy.delay(6));
        assertEquals(3600000, PinPolicy.delay(1000));
        assertEquals(1500, PinPolicy.remaining(3000, 1500));
        assertEquals(0, PinPolicy.remaining(3000, 4000));
    }

    @Test public void onlyTheShopOverHttpsIsInternal() {
        assertTrue(CustomerPolicy.internal("https://shop.example/live-chat"));
        assertTrue(CustomerPolicy.internal("https://shop.example:443/"));
        assertFalse(CustomerPolicy.internal("http://shop.example/"));
        assertFalse(CustomerPolicy.internal("https://shop.example.evil.example/"));
        assertFalse(CustomerPolicy.internal("https://shop.example:8443/"));
        assertFalse(CustomerPolicy.internal("https://user@shop.example/"));
        assertFalse(CustomerPolicy.internal("https://shop example/"));
    }

    @Test public void chatPathTakesOnlyUuidThreads() {
        String thread = "0F8FAD5B-D9CB-469F-A165-70867728950E";
        assertEquals(thread, CustomerPolicy.threadId(thread));
        assertEquals("", CustomerPolicy.threadId("../admin"));
        assertEquals("/live-chat?thread=" + thread, CustomerPolicy.chatPath(thread));
        assertEquals("/live-chat", CustomerPolicy.chatPath(null));
    }

    @Test public void bindingNeedsAnEqualNonEmptyValue() {
        assertTrue(CustomerPolicy.sameBinding("g-1", "g-1"));
        assertFalse(CustomerPolicy.sameBinding("g-1", "g-2"));
        assertFalse(CustomerPolicy.sameBinding("", ""));
        assertFalse(CustomerPolicy.sameBinding(null, null));
    }

    @Test public void customerPagesLeaveOutLoginSignupAdminAndApi() {
        assertTrue(LoginNoticePolicy.customerPage("https://shop.example/"));
        assertTrue(LoginNoticePolicy.customerPage("https://shop.example/adminx"));
        assertFalse(LoginNoticePolicy.customerPage("https://shop.example/login"));
        assertFalse(LoginNoticePolicy.customerPage("https://shop.example/signup/step"));
        assertFalse(LoginNoticePolicy.customerPage("https://shop.example/admin/users"));
        assertFalse(LoginNoticePolicy.customerPage("https://shop.example/api/customer-push"));
        assertFalse(LoginNoticePolicy.customerPage("https://elsewhere.example/"));
    }

    @Test public void systemSettingsOpenOnlyForARefusalThatCanStillBeAsked() {
        assertTrue(LoginNoticePolicy.openSystemSettings(33, false, true, false));
        assertFalse(LoginNoticePolicy.openSystemSettings(32, false, true, false));
        assertFalse(LoginNoticePolicy.openSystemSettings(33, true, true, false));
        assertFalse(LoginNoticePolicy.openSystemSettings(33, false, true, true));
    }
}
