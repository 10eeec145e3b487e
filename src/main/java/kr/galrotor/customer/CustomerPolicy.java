/*
 * Static checks that gate URLs and push payloads: a URL is internal only for https on shop.example
 * at port 443 or the default, with no user info, and a thread id must be UUID-shaped or it becomes
 * empty. Any parse failure yields false or empty instead of an exception.
 */
package kr.galrotor.customer;

import java.net.URI;
import java.util.Map;

final class CustomerPolicy {
    static boolean internal(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && "shop.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }
    static String threadId(String value) { return value != null && value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") ? value : ""; }
    static String chatPath(String thread) { String id = threadId(thread); return id.isEmpty() ? "/live-chat" : "/live-chat?thread=" + id; }
    static boolean sameBinding(String expected, String actual) { return expected != null && !expected.isEmpty() && expected.equals(actual); }
    static boolean notification(Map<String, String> data, String expectedGeneration, long now) {
        try {
            String id = data.get("deliveryId"); long expiresAt = Long.parseLong(data.get("expiresAt"));
            // The expiry must be strictly after now and at most ten minutes later. For example,
            // now 1000 accepts 1001 through 601000. A missing expiresAt makes parseLong throw, so
            // the payload is rejected.
            return id != null && id.matches("[A-Za-z0-9_-]{1,80}") && expectedGeneration != null && !expectedGeneration.isEmpty() && expectedGeneration.equals(data.get("generation")) && "/live-chat".equals(data.get("notificationPath")) && (!data.containsKey("threadId") || !threadId(data.get("threadId")).isEmpty()) && expiresAt > now && expiresAt <= now + 10 * 60 * 1000L;
        } catch (Exception ignored) { return false; }
    }
}
