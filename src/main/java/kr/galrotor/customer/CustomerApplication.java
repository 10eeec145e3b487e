/*
 * Initializes Firebase at process start from a JSON config kept in private shared preferences, but
 * only when one is stored, no Firebase app exists yet, and the config passes the checks in
 * options().
 */
package kr.galrotor.customer;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

public final class CustomerApplication extends Application {
 /**
  * Accepts the config only when packageName and projectId equal fixed values and appId matches
  * 1:digits:android:hex, for example 1:123:android:abc; otherwise it throws. An absent appId,
  * apiKey, senderId or projectId makes getString throw.
  */
 static FirebaseOptions options(JSONObject config) throws Exception {
 if (!"kr.galrotor.customer".equals(config.optString("packageName")) ||
 !"your-firebase-project-id".equals(config.optString("projectId")) ||
 !config.optString("appId").matches("1:[0-9]+:android:[a-f0-9]+"))
 throw new IllegalArgumentException("config");
 return new FirebaseOptions.Builder()
 .setApplicationId(config.getString("appId"))
 .setApiKey(config.getString("apiKey"))
 .setGcmSenderId(config.getString("senderId"))
 .setProjectId(config.getString("projectId"))
 .build();
 }

 @Override public void onCreate() {
 super.onCreate();
 // Any parse or validation failure is swallowed, leaving Firebase uninitialized.
 try {
 String value = getSharedPreferences("customer_config", MODE_PRIVATE)
 .getString("firebase", "");
 if (!value.isEmpty() && FirebaseApp.getApps(this).isEmpty())
 FirebaseApp.initializeApp(this, options(new JSONObject(value)));
 } catch (Exception ignored) {}
 }
}
