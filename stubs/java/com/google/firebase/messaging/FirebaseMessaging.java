package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's client (firebase-messaging), which needs Google Play
 * services and Google's servers to hand a token. This one hands this app instance's own token,
 * made once and kept for the process, through a real Task.
 */
public final class FirebaseMessaging {
  private static final String TOKEN = UUID.randomUUID().toString();
  private static FirebaseMessaging instance;
  private boolean autoInit = true;

  private FirebaseMessaging() {}

  /** Throws IllegalStateException, as the real one does, while no default FirebaseApp exists. */
  public static synchronized FirebaseMessaging getInstance() {
    FirebaseApp.getInstance();
    if (instance == null) instance = new FirebaseMessaging();
    return instance;
  }

  public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

  public Task<String> getToken() { return Tasks.forResult(TOKEN); }
}
