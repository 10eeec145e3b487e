/*
 * Decides when a notice may appear. The page must be an internal customer page, which excludes
 * login, signup, admin and API paths. No probe may be running, and the probed user id must match
 * the bound one.
 */
package kr.galrotor.customer;

import android.os.Build;

import java.net.URI;

final class LoginNoticePolicy {
    static boolean customerPage(String url) {
        if (!CustomerPolicy.internal(url)) return false;
        try {
            String path = new URI(url).getPath();
            return !path.equals("/login") && !path.equals("/signup") && !path.startsWith("/signup/") &&
                    !path.equals("/admin") && !path.startsWith("/admin/") && !path.startsWith("/api/");
        } catch (Exception ignored) { return false; }
    }
    static boolean shouldShow(boolean requested, boolean shown, boolean probing, String cookie, String userId, String bound, String url) {
        return requested && !shown && !probing && cookie != null && !cookie.isEmpty() && userId != null && !userId.isEmpty() && userId.equals(bound) && customerPage(url);
    }
    /**
     * True only on Android 13 or later when notification permission was requested but is neither
     * granted nor permanently denied.
     */
    static boolean openSystemSettings(int sdk, boolean granted, boolean requested, boolean permanentlyDenied) {
        return sdk >= Build.VERSION_CODES.TIRAMISU && !granted && requested && !permanentlyDenied;
    }
}
