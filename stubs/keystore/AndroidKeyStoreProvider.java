// Stand-in for the phone's AndroidKeyStore (Robolectric has none): a JCA provider that keeps keys
// per alias in memory and gives attested keys a certificate chain of two, a stand-in root and a
// leaf carrying the attestation challenge in the key-description extension, and describes an EC
// key as KeyInfo at the software security level. The start and the tests install it; the app's
// code never does.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, Object[]> entries = new ConcurrentHashMap<>();
  private static final SecureRandom random = new SecureRandom();
  private static KeyPair root;

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the phone's AndroidKeyStore");
    // No Signature or Cipher service is registered, so signing goes to other providers. That works
    // only because these keys are ordinary software keys, unlike the phone's store.
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", EcGenerator.class.getName());
    put("KeyFactory.EC", EcKeyFactory.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Installs a fresh, empty key store. */
  public static synchronized void install() {
    entries.clear();
    root = null;
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { Object[] e = entries.get(alias); return e == null ? null : (Key) e[0]; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { Object[] e = entries.get(alias); return e == null ? null : (Certificate[]) e[1]; }
    @Override public Certificate engineGetCertificate(String alias) { Certificate[] chain = engineGetCertificateChain(alias); return chain == null ? null : chain[0]; }
    @Override public Date engineGetCreationDate(String alias) { Object[] e = entries.get(alias); return e == null ? null : (Date) e[2]; }
    /**
     * Importing keys and certificates is refused here, whereas the phone's store accepts imported
     * key entries and trusted certificates.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    @Override public int engineSize() { return entries.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    /**
     * Both arguments are ignored, while the phone's store rejects a stream or password that is not
     * null.
     */
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class EcGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
      // This phone has no StrongBox.
      if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("No StrongBox on this device");
    }

    @Override public KeyPair generateKeyPair() {
      try {
        // Only the spec's curve parameters are read, so a key size set alone still gives a P-256
        // key, unlike the phone's store. The private key's encoding also stays readable.
        KeyPair pair = ecPair(spec.getAlgorithmParameterSpec());
        byte[] challenge = spec.getAttestationChallenge();
        Certificate[] chain;
        if (challenge == null) {
          chain = new Certificate[] {certificate("Android Keystore Key", pair, pair.getPrivate(), "Android Keystore Key", null)};
        } else {
          KeyPair issuer = root();
          chain = new Certificate[] {
            certificate("Android Keystore Key", pair, issuer.getPrivate(), "Stand-in Attestation Root", challenge),
            certificate("Stand-in Attestation Root", issuer, issuer.getPrivate(), "Stand-in Attestation Root", null),
          };
        }
        entries.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(), chain, new Date(), spec});
        return pair;
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  // Describes a key of this store as KeyInfo. The keys live in memory, so their security level is software.
  public static final class EcKeyFactory extends KeyFactorySpi {
    @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
      for (Map.Entry<String, Object[]> entry : entries.entrySet()) {
        if (entry.getValue()[0] != key || type != KeyInfo.class) continue;
        KeyGenParameterSpec spec = (KeyGenParameterSpec) entry.getValue()[3];
        // Everything but alias, size, purposes and digests is fixed here as empty, null, false or
        // zero, whatever the spec asked for, while the phone's store reports the key's real
        // settings.
        return type.cast(new KeyInfo(entry.getKey(), false, KeyProperties.ORIGIN_GENERATED, ((ECKey) key).getParams().getOrder().bitLength(),
            null, null, null, spec.getPurposes(), new String[0], new String[0], spec.getDigests(), new String[0],
            false, 0, 0, false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1));
      }
      throw new InvalidKeySpecException("Only KeyInfo of a key in this store");
    }
    @Override protected PublicKey engineGeneratePublic(KeySpec spec) { throw new UnsupportedOperationException(); }
    @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) { throw new UnsupportedOperationException(); }
    @Override protected Key engineTranslateKey(Key key) { throw new UnsupportedOperationException(); }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      random.nextBytes(bytes);
      // The raw key bytes stay readable through getEncoded, unlike a key from the phone's store.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      entries.put(spec.getKeystoreAlias(), new Object[] {key, null, new Date()});
      return key;
    }
  }

  private static synchronized KeyPair root() throws GeneralSecurityException {
    if (root == null) root = ecPair(null);
    return root;
  }

  private static KeyPair ecPair(AlgorithmParameterSpec params) throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(params != null ? params : new ECGenParameterSpec("secp256r1"), random);
    return generator.generateKeyPair();
  }

  // A DER X.509 v3 certificate; the attested leaf carries Android's key-description extension.
  private static Certificate certificate(String subject, KeyPair pair, PrivateKey signer, String issuer, byte[] challenge)
      throws GeneralSecurityException {
    byte[] algorithm = der(0x30, oid("1.2.840.10045.4.3.2"));
    // The key description carries the challenge, but both authorization lists are empty, whereas a
    // phone's attestation lists the key's properties in them.
    byte[] extensions = challenge == null ? new byte[0] : der(0xa3, der(0x30, der(0x30, oid("1.3.6.1.4.1.11129.2.1.17"), der(0x04,
        der(0x30, der(0x02, new byte[] {3}), der(0x0a, new byte[] {0}), der(0x02, new byte[] {4}), der(0x0a, new byte[] {0}),
            der(0x04, challenge), der(0x04), der(0x30), der(0x30))))));
    byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, new BigInteger(63, random).add(BigInteger.ONE).toByteArray()),
        algorithm, name(issuer), der(0x30, der(0x17, ascii("250101000000Z")), der(0x17, ascii("491231235959Z"))), name(subject),
        pair.getPublic().getEncoded(), extensions);
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(signer);
    signature.update(tbs);
    byte[] signed = signature.sign();
    byte[] bits = new byte[signed.length + 1];
    System.arraycopy(signed, 0, bits, 1, signed.length);
    return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
  }

  private static byte[] name(String commonName) {
    return der(0x30, der(0x31, der(0x30, oid("2.5.4.3"), der(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
  }

  private static byte[] ascii(String text) { return text.getBytes(StandardCharsets.US_ASCII); }

  private static byte[] oid(String dotted) {
    String[] arcs = dotted.split("\\.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
    for (int i = 2; i < arcs.length; i++) {
      long arc = Long.parseLong(arcs[i]);
      int shift = 63 - Long.numberOfLeadingZeros(arc | 1);
      for (int s = shift / 7 * 7; s > 0; s -= 7) out.write((int) ((arc >> s) & 0x7f) | 0x80);
      out.write((int) (arc & 0x7f));
    }
    return der(0x06, out.toByteArray());
  }

  private static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] part : parts) body.write(part, 0, part.length);
    int length = body.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (length < 128) out.write(length);
    else if (length < 256) { out.write(0x81); out.write(length); }
    else { out.write(0x82); out.write(length >> 8); out.write(length & 0xff); }
    out.write(body.toByteArray(), 0, length);
    return out.toByteArray();
  }
}
