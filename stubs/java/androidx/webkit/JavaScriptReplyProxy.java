package androidx.webkit;

/** Stand-in for androidx.webkit's JavaScriptReplyProxy: the page's side of a message channel. */
public abstract class JavaScriptReplyProxy {
  public abstract void postMessage(String message);
}
