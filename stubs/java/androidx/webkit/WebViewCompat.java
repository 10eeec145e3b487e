package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;

/**
 * Stand-in for androidx.webkit's WebViewCompat, standing for the device's WebView: the listener and
 * the script are accepted for the given WebView and origins. Robolectric renders no page, so a
 * test plays the page's part.
 */
public final class WebViewCompat {
  public interface WebMessageListener {
    void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
        JavaScriptReplyProxy replyProxy);
  }

  private WebViewCompat() {}

  public static void addWebMessageListener(WebView webView, String jsObjectName,
      Set<String> allowedOriginRules, WebMessageListener listener) {
    accept(webView, allowedOriginRules);
    if (jsObjectName == null || listener == null) throw new IllegalArgumentException("listener");
  }

  public static void addDocumentStartJavaScript(WebView webView, String script,
      Set<String> allowedOriginRules) {
    accept(webView, allowedOriginRules);
    if (script == null) throw new IllegalArgumentException("script");
  }

  // An origin rule is a scheme and host without path, as the WebView takes it.
  private static void accept(WebView webView, Set<String> rules) {
    if (webView == null || rules == null || rules.isEmpty()) throw new IllegalArgumentException("rules");
    for (String rule : rules)
      if (!rule.matches("https?://[^/:]+(:[0-9]+)?")) throw new IllegalArgumentException(rule);
  }
}
