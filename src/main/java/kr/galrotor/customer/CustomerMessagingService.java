/*
 * Receives Firebase push messages and turns a qualifying one into a private, high-importance
 * notification that opens MainActivity on the live chat. A message is shown only when local push
 * settings are enabled and registered, CustomerPolicy.notification accepts it against the stored
 * generation, and the app may post notifications. Delivery ids already recorded are skipped. Each
 * kept id is stored with its expiry time and pruned once that time has passed. A token refresh
 * only sets a flag in the same preferences file.
 */
package kr.galrotor.customer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class CustomerMessagingService extends FirebaseMessagingService {
 static final String CHANNEL = "customer_consultation_v1";

 /**
  * Called before each notification; re-creating an existing channel does not reset importance or
  * sound the user changed.
  */
 static void channel(Context context) {
 NotificationChannel channel = new NotificationChannel(CHANNEL, "咨询回复 · 상담 답변",
 NotificationManager.IMPORTANCE_HIGH);
 channel.setDescription("您与客服的咨询回复提醒 / 상담사 답변 알림");
 channel.enableVibration(true);
 channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
 channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
 new AudioAttributes.Builder()
 .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
 ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
 .createNotificationChannel(channel);
 }

 @Override public void onNewToken(String token) {
 // 令牌刷新后标记需要重新注册。
 getSharedPreferences("customer_push", MODE_PRIVATE).edit()
 .putBoolean("refresh", true).apply();
 }

 @Override public void onMessageReceived(RemoteMessage message) {
 SharedPreferences preferences = getSharedPreferences("customer_push", MODE_PRIVATE);
 Map<String, String> data = message.getData();
 long now = System.currentTimeMillis();
 if (!preferences.getBoolean("enabled", false) ||
 !preferences.getBoolean("registered", false) ||
 !CustomerPolicy.notification(data,
 preferences.getString("generation", ""), now)) return;
 NotificationManager manager = (NotificationManager)
 getSystemService(NOTIFICATION_SERVICE);
 // From Android 13 the runtime POST_NOTIFICATIONS permission is also required.
 if (!manager.areNotificationsEnabled() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
 checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
 != PackageManager.PERMISSION_GRANTED)) return;
 channel(this);
 String deliveryId = data.get("deliveryId");
 SharedPreferences seen = getSharedPreferences("customer_push_seen", MODE_PRIVATE);
 // The class lock makes the seen check, the post and the record one step, so the same deliveryId
 // arriving twice in one process yields one notification.
 synchronized (CustomerMessagingService.class) {
 if (seen.contains(deliveryId)) return;
 Intent open = new Intent(this, MainActivity.class)
 .putExtra("notificationPath", "/live-chat")
 .putExtra("threadId", data.get("threadId"))
 .putExtra("notificationGeneration", data.get("generation"))
 .setData(Uri.parse("galrotor-customer://notification/" + deliveryId))
 .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
 // The request code comes from the delivery id hash, and the data URI differs per delivery, so
 // each delivery keeps its own PendingIntent extras.
 PendingIntent target = PendingIntent.getActivity(this, deliveryId.hashCode(),
 open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
 Notification notification = new Notification.Builder(this, CHANNEL)
 .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("GALROTOR 夜猫子")
 .setContentText("客服已回复，点击查看消息。").setVisibility(Notification.VISIBILITY_PRIVATE)
 .setContentIntent(target).setAutoCancel(true).build();
 // Tagging by thread makes a newer reply in the same thread replace the earlier notification
 // instead of adding another.
 manager.notify("customer-chat:" + CustomerPolicy.threadId(data.get("threadId")),
 0, notification);
 SharedPreferences.Editor edit = seen.edit();
 // 本地去重记录按过期时间清理。
 for (Map.Entry<String, ?> entry : seen.getAll().entrySet())
 if (entry.getValue() instanceof Long && (Long) entry.getValue() < now)
 edit.remove(entry.getKey());
 // Stores expiresAt as the value the pruning loop compares with currentTimeMillis on later
 // messages.
 edit.putLong(deliveryId, Long.parseLong(data.get("expiresAt"))).apply();
 }
 }
}
