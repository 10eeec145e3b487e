/*
 * Keeps an app-lock PIN in private shared preferences as a salted digest: the PIN is stretched
 * with PBKDF2, then signed with an HMAC key held in the Android keystore. set validates the PIN,
 * stores a fresh salt and digest and enables the lock, creating the keystore key if it is absent.
 * verify recomputes the digest with the stored salt, compares it, and records the failure count
 * and a lockout deadline taken from PinPolicy. disable wipes all stored preferences.
 */
package kr.galrotor.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinStore {
  private static final String ALIAS = "galrotor.customer.applock.v1";
  private final SharedPreferences state;

  PinStore(Context context) {
    state = context.getSharedPreferences("customer_app_lock", Context.MODE_PRIVATE);
  }

  boolean enabled() {
    return state.getBoolean("enabled", false);
  }

  long remaining() {
    return PinPolicy.remaining(state.getLong("blockedUntil", 0), System.currentTimeMillis());
  }

  /**
   * With create false, a missing key throws instead of being generated, so verify never makes a
   * new key that could not reproduce the stored digest.
   */
  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      if (!create) throw new IllegalStateException("Device credential unavailable");
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  // Stretches the PIN with PBKDF2, then binds the result to the keystore HMAC key.
  private byte[] digest(String value, byte[] salt, boolean create) throws Exception {
    char[] chars = value.toCharArray();
    // 120000 PBKDF2 iterations, 256-bit output.
    PBEKeySpec spec = new PBEKeySpec(chars, salt, 120000, 256);
    byte[] stretched = null;
    try {
      stretched = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(key(create));
      return mac.doFinal(stretched);
    } finally {
      // Runs whether or not hashing throws, zeroing the char copy, the spec's password and the
      // stretched bytes.
      Arrays.fill(chars, '\0');
      spec.clearPassword();
      if (stretched != null) Arrays.fill(stretched, (byte) 0);
    }
  }

  void set(String pin) throws Exception {
    if (!PinPolicy.valid(pin)) throw new IllegalArgumentException("Four digits required");
    // Each set draws a new 32-byte salt, so setting the same PIN again yields a different digest.
    byte[] salt = new byte[32];
    new SecureRandom().nextBytes(salt);
    String value = Base64.encodeToString(digest(pin, salt, true), Base64.NO_WRAP);
    // commit writes synchronously and returns false on failure, which is turned into an exception.
    if (!state.edit()
      .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
      .putString("digest", value)
      .putBoolean("enabled", true)
      .putInt("failures", 0)
      .putLong("blockedUntil", 0)
      .commit()) throw new IllegalStateException("Storage unavailable");
  }

  boolean verify(String pin) throws Exception {
    // While blocked, attempts return false without being counted or touching the keystore.
    if (remaining() > 0) return false;
    if (!enabled() || !PinPolicy.valid(pin)) return false;
    byte[] stored = Base64.decode(state.getString("digest", ""), Base64.NO_WRAP);
    byte[] salt = Base64.decode(state.getString("salt", ""), Base64.NO_WRAP);
    // MessageDigest.isEqual compares in time that does not depend on where the bytes first differ.
    boolean ok = MessageDigest.isEqual(stored, digest(pin, salt, false));
    // Success resets to 0; each failure adds one, capped at 1000, so 4 stored failures become 5
    // and blockedUntil becomes now plus PinPolicy.delay(5).
    int failures = ok ? 0 : Math.min(1000, state.getInt("failures", 0) + 1);
    if (!state.edit()
      .putInt("failures", failures)
      .putLong("blockedUntil", ok ? 0 : System.currentTimeMillis() + PinPolicy.delay(failures))
      .commit()) throw new IllegalStateException("Storage unavailable");
    return ok;
  }

  void disable() throws Exception {
    // clear removes salt, digest and counters too, so enabled() then reads false.
    if (!state.edit().clear().commit()) throw new IllegalStateException("Storage unavailable");
  }
}
