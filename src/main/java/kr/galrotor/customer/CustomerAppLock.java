/*
 * Covers the activity's content with a full-screen, non-cancelable gate dialog whenever the PIN
 * store reports the lock enabled, and removes it only after a four-digit PIN is verified or the
 * device credential is confirmed. Screen-off broadcasts and calls to lock() raise the lock. The
 * host forwards resume(), activity results through result() and destroy(). PIN checks and saves
 * run on one background thread and post back to the UI thread, where an epoch counter, bumped on
 * each lock, unlock and destroy, discards results from an earlier state. The settings dialogs
 * share the editor field and busy flag with the gate.
 */
package kr.galrotor.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CustomerAppLock {
 /**
  * Request code passed to startActivityForResult in recover(); result() ignores any other code.
  */
 static final int RECOVER = 7143;
 private final Activity activity;
 private final View content;
 private final Runnable unlocked;
 private final PinStore store;
 /**
  * A single thread keeps store verify and set calls off the UI thread and runs them one at a time;
  * destroy() shuts it down.
  */
 private final ExecutorService crypto = Executors.newSingleThreadExecutor();
 /**
  * Relocks on screen off; lock() itself returns early when the lock is disabled or the object is
  * destroyed.
  */
 private final BroadcastReceiver screenOff = new BroadcastReceiver() {
 @Override public void onReceive(Context context, Intent intent) { lock(); }
 };
 private Dialog gate;
 private AlertDialog editor;
 private boolean locked;
 /**
  * True while a background PIN check or save is pending; it blocks new verify, setup confirmations
  * and recover until the UI callback clears it or lock() resets it.
  */
 private boolean busy;
 /**
  * Set while the device-credential screen is open, so repeat taps cannot launch a second one and
  * result() acts only on a launch made here.
  */
 private boolean recovering;
 private boolean destroyed;
 /**
  * Each background task records this before starting, and its UI callback acts only if the value
  * is unchanged.
  */
 private int epoch;

 CustomerAppLock(Activity activity, View content, Runnable unlocked) {
 this.activity = activity;
 this.content = content;
 this.unlocked = unlocked;
 store = new PinStore(activity);
 // From Android 13 the receiver is registered as not exported through the flag overload.
 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
 activity.registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED);
 } else {
 activity.registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
 }
 // The window flag and lock state come from the stored setting at construction, so an enabled lock
 // starts locked.
 secure();
 if (store.enabled()) lock();
 }

 boolean locked() { return locked; }

 /**
  * Keeps FLAG_SECURE on the activity window in step with the stored enabled flag; it is called
  * again after every change to that flag.
  */
 private void secure() {
 if (store.enabled())
 activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
 else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
 }

 /**
  * Bumping epoch makes any pending verify or save callback stale, and clearing busy lets the new
  * gate accept input at once. An open settings dialog is closed so it cannot sit over the gate. If
  * the gate is already showing, only the state is refreshed.
  */
 void lock() {
 if (destroyed || !store.enabled()) return;
 locked = true;
 epoch++;
 busy = false;
 if (editor != null) {
 editor.dismiss();
 editor = null;
 }
 // Hides the underlying content from accessibility services while locked; unlock() restores AUTO.
 content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
 if (gate == null) showGate();
 }

 void resume() {
 // Covers the case where lock() left gate null because showGate() returned early.
 if (locked && gate == null) showGate();
 }

 private int dp(int value) {
 // Converts dp to pixels: 24 at density 2.0 gives Math.round(48.0) = 48.
 return Math.round(value * activity.getResources().getDisplayMetrics().density);
 }

 /**
  * Builds the shared PIN field: numeric password input capped at four characters, excluded from
  * autofill, and ignoring touches while another window overlaps it.
  */
 private EditText input() {
 EditText field = new EditText(activity);
 field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
 field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
 field.setSingleLine(true);
 field.setTextSize(28);
 field.setGravity(Gravity.CENTER);
 field.setHint("4位数字 / 숫자 4자리");
 field.setContentDescription("应用锁密码 / 앱 잠금 비밀번호");
 field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
 field.setFilterTouchesWhenObscured(true);
 return field;
 }

 private void hideKeyboard(View view) {
 InputMethodManager manager = (InputMethodManager)
 activity.getSystemService(Context.INPUT_METHOD_SERVICE);
 manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
 }

 private void showGate() {
 if (destroyed || activity.isFinishing()) return;
 gate = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
 gate.setCancelable(false);
 // The dialog has its own window, so it needs FLAG_SECURE as well as the activity.
 gate.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
 gate.setOnKeyListener((dialog, key, event) -> {
 if (key == KeyEvent.KEYCODE_BACK) {
 // 遮罩拦截返回键，未解锁时只把应用退到后台。
 if (event.getAction() == KeyEvent.ACTION_UP)
 activity.moveTaskToBack(true);
 return true;
 }
 return false;
 });
 LinearLayout layout = new LinearLayout(activity);
 layout.setOrientation(LinearLayout.VERTICAL);
 layout.setGravity(Gravity.CENTER);
 layout.setPadding(dp(24), dp(32), dp(24), dp(24));
 layout.setBackgroundColor(Color.rgb(250, 246, 255));
 TextView title = new TextView(activity);
 title.setText("GALROTOR\n应用已锁定 · 앱 잠금");
 title.setGravity(Gravity.CENTER);
 title.setTextSize(23);
 title.setTextColor(Color.rgb(101, 49, 134));
 layout.addView(title);
 EditText field = input();
 layout.addView(field, new LinearLayout.LayoutParams(
 LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));
 TextView message = new TextView(activity);
 message.setGravity(Gravity.CENTER);
 layout.addView(message);
 Button open = new Button(activity);
 open.setText("解锁 / 잠금 해제");
 open.setFilterTouchesWhenObscured(true);
 layout.addView(open, new LinearLayout.LayoutParams(
 LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
 open.setOnClickListener(view -> verify(field, message, () -> {
 // 成功后先收起键盘，再解锁。
 hideKeyboard(field);
 unlock();
 }));
 // The keyboard action key routes through the unlock button, so both paths share verify()'s
 // checks.
 field.setOnEditorActionListener((view, action, event) -> {
 open.performClick();
 return true;
 });
 Button forgot = new Button(activity);
 forgot.setText("忘记密码？用手机锁屏验证\n분실 시 휴대폰 잠금으로 복구");
 layout.addView(forgot, new LinearLayout.LayoutParams(
 LinearLayout.LayoutParams.MATCH_PARENT, dp(72)));
 forgot.setOnClickListener(view -> recover());
 gate.setContentView(layout);
 gate.show();
 // Stretches the dialog window to the full screen so none of the content shows around it.
 gate.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
 WindowManager.LayoutParams.MATCH_PARENT);
 }

 /**
  * Bumping epoch drops any verify result still in flight; the constructor's callback runs last,
  * after the gate is gone.
  */
 private void unlock() {
 locked = false;
 epoch++;
 if (gate != null) {
 gate.dismiss();
 gate = null;
 }
 content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
 unlocked.run();
 }

 /**
  * Rejects the attempt while another check is pending or while store.remaining() reports a wait,
  * shown rounded up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2. The field is cleared
  * before validation so the entered PIN does not stay on screen. An exception from the store
  * counts as a mismatch.
  */
 private void verify(EditText field, TextView message, Runnable success) {
 if (busy) return;
 long delay = store.remaining();
 if (delay > 0) {
 message.setText("请稍后重试 / 잠시 후 재시도: " + ((delay + 999) / 1000) + "秒 / 초");
 return;
 }
 String value = field.getText().toString();
 field.setText("");
 if (!PinPolicy.valid(value)) {
 message.setText("请输入4位数字 / 숫자 4자리를 입력하세요");
 return;
 }
 busy = true;
 // The captured epoch lets the UI callback drop the result if lock, unlock or destroy ran
 // meanwhile.
 int operation = epoch;
 crypto.execute(() -> {
 boolean matched;
 try {
 matched = store.verify(value);
 } catch (Exception error) { matched = false; }
 boolean result = matched;
 activity.runOnUiThread(() -> {
 if (destroyed || operation != epoch) return;
 busy = false;
 if (result) success.run();
 else message.setText("密码不正确或暂时无法验证，请重试或使用手机锁屏恢复。\n비밀번호를 확인하거나 휴대폰 잠금으로 복구하세요.");
 });
 });
 }

 /**
  * Opens only while unlocked. Changing or disabling an enabled lock first needs the current PIN
  * through confirmExisting(); enabling goes straight to setup(). When disabled, the neutral button
  * gets an empty label and no listener, so AlertDialog does not show it.
  */
 void settings() {
 if (locked || destroyed) return;
 editor = new AlertDialog.Builder(activity)
 .setTitle("隐私 · 应用锁 / 앱 잠금")
 .setMessage(store.enabled()
 ? "已开启：回到后台或锁屏后需输入4位密码；通知点击也先解锁。截图与最近任务预览受保护。\n켜짐: 앱을 나가거나 화면을 잠그면 다시 인증합니다."
 : "可选的4位数字锁，不改变登录密码。仅保存在本机。开启后禁止应用截图；忘记密码可用手机锁屏认证解除，聊天数据和草稿不清除。\n선택 기능입니다. 분실 시 휴대폰 화면 잠금으로 복구하며 대화·초안은 유지합니다.")
 .setPositiveButton(store.enabled() ? "修改 / 변경" : "开启 / 켜기",
 (dialog, which) -> {
 if (store.enabled()) confirmExisting(() -> setup(null));
 else setup(null);
 })
 .setNegativeButton("关闭 / 닫기", null)
 .setNeutralButton(store.enabled() ? "停用 / 끄기" : "", store.enabled()
 ? (dialog, which) -> confirmExisting(() -> {
 // 停用前需要确认已有应用密码。
 try {
 // If disable() throws, secure() is skipped and the window flag stays as it was.
 store.disable();
 secure();
 toast("应用锁已关闭 / 앱 잠금이 꺼졌습니다");
 } catch (Exception error) { toast("无法保存 / 저장하지 못했습니다"); }
 }) : null)
 .create();
 editor.show();
 editor.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
 }

 /**
  * The positive listener is attached after show(), replacing the default one, so a wrong PIN keeps
  * the dialog open and only a match dismisses it and runs success. It shares verify()'s wait and
  * busy checks with the gate.
  */
 private void confirmExisting(Runnable success) {
 LinearLayout layout = new LinearLayout(activity);
 layout.setOrientation(LinearLayout.VERTICAL);
 EditText field = input();
 TextView message = new TextView(activity);
 layout.addView(field);
 layout.addView(message);
 editor = new AlertDialog.Builder(activity)
 .setTitle("当前密码 / 현재 비밀번호")
 .setView(layout)
 .setPositiveButton("确认 / 확인", null)
 .setNegativeButton("取消 / 취소", null)
 .setNeutralButton("手机锁屏恢复 / 복구", (dialog, which) -> recover())
 .create();
 editor.show();
 editor.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
 AlertDialog dialog = editor;
 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
 verify(field, message, () -> { dialog.dismiss(); success.run(); }));
 }

 /**
  * Two passes: called with null it asks for a new PIN, then dismisses and calls itself with that
  * value to ask for it again. It refuses when the device has no secure lock screen, which
  * recover() relies on.
  */
 private void setup(String first) {
 KeyguardManager keyguard = (KeyguardManager)
 activity.getSystemService(Context.KEYGUARD_SERVICE);
 if (!keyguard.isDeviceSecure()) {
 toast("请先在手机设置中设置锁屏密码，以便忘记应用密码时恢复。\n복구를 위해 휴대폰 화면 잠금을 먼저 설정해 주세요.");
 return;
 }
 EditText field = input();
 editor = new AlertDialog.Builder(activity)
 .setTitle(first == null ? "新4位密码 / 새 비밀번호" : "再输入一次 / 한 번 더 입력")
 .setView(field)
 .setPositiveButton("确认 / 확인", null)
 .setNegativeButton("取消 / 취소", null)
 .create();
 editor.show();
 editor.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
 AlertDialog dialog = editor;
 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
 if (busy) return;
 String value = field.getText().toString();
 field.setText("");
 if (!PinPolicy.valid(value)) {
 field.setError("请输入4位数字 / 숫자 4자리");
 return;
 }
 if (first == null) {
 dialog.dismiss();
 setup(value);
 return;
 }
 // On a mismatch the dialog stays open and the next entry is compared against the same first
 // value.
 if (!first.equals(value)) {
 field.setError("两次密码不同 / 입력이 다릅니다");
 return;
 }
 busy = true;
 int operation = epoch;
 crypto.execute(() -> {
 boolean saved;
 try {
 store.set(value);
 saved = true;
 } catch (Exception error) { saved = false; }
 boolean result = saved;
 activity.runOnUiThread(() -> {
 if (destroyed) return;
 busy = false;
 // secure() runs whatever the epoch, so the window flag follows the stored state. When the epoch
 // still matches, a successful save relocks at once, so the new PIN must be entered to continue.
 secure();
 if (operation == epoch) {
 dialog.dismiss();
 if (result) lock();
 toast(result ? "已保存，请解锁确认 / 저장했습니다. 잠금을 해제해 확인하세요"
 : "无法保存 / 저장하지 못했습니다");
 } else if (result) {
 // 保存期间状态已变化时，保存成功仍需锁定。
 lock();
 }
 });
 });
 });
 }

 /**
  * Opens the system device-credential screen; a null intent means no secure lock screen is set.
  * recovering is set before launching and cleared if the launch throws.
  */
 private void recover() {
 if (recovering || busy) return;
 KeyguardManager keyguard = (KeyguardManager)
 activity.getSystemService(Context.KEYGUARD_SERVICE);
 Intent intent = keyguard.createConfirmDeviceCredentialIntent(
 "GALROTOR 应用锁恢复 / 앱 잠금 복구",
 "验证手机锁屏后仅移除应用锁，不删除聊天。\n휴대폰 인증 후 앱 잠금만 해제합니다.");
 if (intent == null) {
 toast("未设置手机锁屏，无法恢复。请联系支持，不要卸载以免丢失本机草稿。\n휴대폰 인증을 사용할 수 없습니다. 앱을 삭제하지 말고 문의하세요.");
 return;
 }
 try {
 recovering = true;
 activity.startActivityForResult(intent, RECOVER);
 } catch (Exception error) {
 recovering = false;
 toast("无法打开手机认证 / 휴대폰 인증을 열지 못했습니다");
 }
 }

 /**
  * Returns true for RECOVER even when nothing is done, false for any other request. On RESULT_OK
  * after a launch from recover(), it disables the stored lock, clears FLAG_SECURE and unlocks; any
  * other result leaves the lock as it was.
  */
 boolean result(int request, int result) {
 if (request != RECOVER) return false;
 if (!recovering) return true;
 recovering = false;
 if (result == Activity.RESULT_OK) {
 try {
 store.disable();
 secure();
 unlock();
 toast("应用锁已解除，可重新设置 / 앱 잠금이 해제됐습니다. 다시 설정할 수 있습니다");
 } catch (Exception error) { toast("无法保存 / 저장하지 못했습니다"); }
 }
 return true;
 }

 private void toast(String value) {
 Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
 }

 /**
  * Sets destroyed first so pending UI callbacks and lock() stop, then unregisters the receiver and
  * closes both dialogs. shutdown() lets a queued task finish, but its callback returns on
  * destroyed.
  */
 void destroy() {
 destroyed = true;
 epoch++;
 activity.unregisterReceiver(screenOff);
 if (editor != null) editor.dismiss();
 if (gate != null) gate.dismiss();
 crypto.shutdown();
 }
}
