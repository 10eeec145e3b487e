package device.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's AndroidKeyStore, which a JVM lacks: a provider named AndroidKeyStore
 * with KeyStore "AndroidKeyStore" and KeyGenerator "HmacSHA256". A key is a random 256-bit HMAC key
 * made under the KeyGenParameterSpec's alias and kept for the life of the JVM (the device).
 * Registered as a device has it, by stubs/java.security.
 */
public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Device key store stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.HmacSHA256", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    // The spec's class comes from the app's loader (Robolectric's), so its alias is read by name.
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
      } catch (ReflectiveOperationException | RuntimeException error) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required", error);
      }
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

    @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

    @Override protected SecretKey engineGenerateKey() {
      if (alias == null) throw new IllegalStateException("not initialised");
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "HmacSHA256");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

    @Override public int engineSize() { return KEYS.size(); }

    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

    // Keys come only from the generator; certificates are not kept.
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override public Certificate engineGetCertificate(String alias) { return null; }

    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }

    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
