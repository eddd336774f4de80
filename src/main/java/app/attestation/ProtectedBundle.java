/*
 * Opens an encrypted resource bundle shipped in the app's assets and mounts it as an in-memory
 * resource source. readManifest loads and verifies a signed JSON manifest against the package
 * name, version, signing certificate and expected AAD. loadKey and storeKey keep the 32-byte
 * bundle key in SharedPreferences, wrapped by an Android Keystore AES-GCM key and bound to the
 * manifest's buildId. activate checks the ciphertext hash, decrypts it, checks its size and
 * header, copies it into a MemoryBundle and installs it through ProtectedResources. The static
 * cachedHandle records success, so later activation calls return at once and getBundleUrl works
 * only after it.
 */
package app.attestation;

import kotlin.text.Charsets;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.elnolor.mobile.hardening.MemoryBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProtectedBundle {
    public static final ProtectedBundle INSTANCE = new ProtectedBundle();
    /**
     * Holds the handle from MemoryBundle.create once installed; -1 means not activated. It is
     * volatile so that isActive and getBundleUrl, which are not synchronized, see the value
     * written inside the synchronized activate.
     */
    private static volatile int cachedHandle = -1;
    private ProtectedBundle() {}

    public final boolean isAvailable() {
        return false;
    }

    public final boolean isActive() {
        return cachedHandle >= 0;
    }

    public final String getBundleUrl() {
        if (cachedHandle < 0) throw new IllegalStateException("Protected bundle not activated");
        // The path part matches one of the two names BundleAssetsProvider answers for.
        return "assets://elnolor-protected.bundle";
    }

    /**
     * Reads hardening/<name> from the APK assets fully into memory, and throws
     * IllegalArgumentException once the total would exceed max bytes.
     */
    private byte[] readAsset(Context ctx, String name, int max) throws IOException {
        InputStream input = ctx.getAssets().open("hardening/" + name);
        byte[] result;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            while (true) {
                int n = input.read(b);
                if (n < 0) break;
                // The long addition avoids int overflow. The check runs before writing, so with
                // max 128 a read that would reach byte 129 is rejected without being buffered.
                if (out.size() + (long) n > max) throw new IllegalArgumentException("Protected asset too large");
                out.write(b, 0, n);
            }
            result = out.toByteArray();
        } catch (Throwable e) {
            // Mirrors Kotlin's use block: the stream is closed on the failure path, with the
            // original exception kept as the primary one, and again on the success path below.
            kotlin.io.CloseableKt.closeFinally(input, e);
            throw e;
        }
        kotlin.io.CloseableKt.closeFinally(input, null);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "use(...)");
        return result;
    }

    private byte[] decodeBase64(String value) {
        // Flag 2 is Base64.NO_WRAP, the same flag storeKey uses to encode.
        return Base64.decode(value, 2);
    }

    /**
     * Returns the keystore wrapping key stored under a fixed alias. On first use it generates a
     * 256-bit AES key that is restricted to GCM without padding.
     */
    private Key getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must be called before the keystore is used, even though AndroidKeyStore has
        // no file to load.
        ks.load(null);
        Key key = ks.getKey("elnolor.bundle.cache.v1", null);
        if (key != null) return key;
        KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(
                "elnolor.bundle.cache.v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        SecretKey generated = gen.generateKey();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(generated, "generateKey(...)");
        return generated;
    }

    public final void storeKey(Context ctx, JSONObject m, byte[] key) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        // Only 32-byte keys are accepted, the same size that BundleCrypto.decrypt later requires.
        if (key.length != 32) throw new IllegalArgumentException("Failed requirement.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is ENCRYPT_MODE. No IV is passed, so the keystore picks one, and it is read back
        // below.
        cipher.init(1, getOrCreateKey());
        String buildId = m.getString("buildId");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(buildId, "getString(...)");
        // The buildId is bound as AAD, so a key wrapped under one build id fails to unwrap under
        // another.
        byte[] aad = buildId.getBytes(Charsets.UTF_8);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(aad, "getBytes(...)");
        cipher.updateAAD(aad);
        byte[] iv = cipher.getIV();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
        byte[] encrypted = cipher.doFinal(key);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
        // The stored layout is the IV followed by the ciphertext and tag: 12 + 32 + 16 = 60 bytes,
        // which is the size loadKey checks.
        byte[] combined = ArraysKt.plus(iv, encrypted);
        String value = Base64.encodeToString(combined, 2);
        // Mode 0 is MODE_PRIVATE. commit writes synchronously and reports success, and a false
        // result becomes IllegalStateException. The preference key is the buildId, so each build
        // keeps its own entry.
        if (!ctx.getSharedPreferences("bundle-vault", 0).edit().putString(m.getString("buildId"), value).commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * Returns the unwrapped 32-byte bundle key for the manifest's buildId, or null when none is
     * stored or the stored value cannot be unwrapped.
     */
    public final byte[] loadKey(Context ctx, JSONObject m) throws JSONException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        String buildId = m.getString("buildId");
        String value = ctx.getSharedPreferences("bundle-vault", 0).getString(buildId, null);
        if (value == null) return null;
        try {
            byte[] data = decodeBase64(value);
            // 12-byte IV, 32-byte key, 16-byte GCM tag
            if (data.length != 60) throw new IllegalArgumentException("Failed requirement.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is DECRYPT_MODE. The first 12 bytes are the IV written by storeKey, used with
            // the same 128-bit tag length.
            cipher.init(2, getOrCreateKey(), new GCMParameterSpec(128, ArraysKt.copyOfRange(data, 0, 12)));
            kotlin.jvm.internal.Intrinsics.checkNotNull(buildId);
            byte[] aad = buildId.getBytes(Charsets.UTF_8);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(aad, "getBytes(...)");
            cipher.updateAAD(aad);
            // Decrypts bytes 12 to 59 and yields the 32-byte key. A different buildId AAD or a
            // regenerated keystore key makes doFinal throw into the catch below.
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (Exception ex) {
            // Drop a cached key that can no longer be decrypted
            ctx.getSharedPreferences("bundle-vault", 0).edit().remove(buildId).commit();
            return null;
        }
    }

    /**
     * Decrypts and mounts the bundle at most once; the method is synchronized with the
     * cachedHandle check, so two threads cannot create two handles. Any failed check throws and
     * leaves cachedHandle at -1.
     */
    public final synchronized void activate(Context ctx, JSONObject m, byte[] key) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        if (cachedHandle >= 0) return;
        // This read limit equals the 128 MiB ceiling in BundleCrypto.decrypt.
        byte[] encrypted = readAsset(ctx, "bundle.bin", 134217728);
        // Ties the asset to the signed manifest before any decryption; since the comparison is on
        // lowercase hex, cipherSHA256 must be lowercase.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(BundleCrypto.sha256Hex(encrypted), m.getString("cipherSHA256"))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String nonceBase64 = m.getString("nonce");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(nonceBase64, "getString(...)");
        byte[] nonce = decodeBase64(nonceBase64);
        String aadBase64 = m.getString("aad");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(aadBase64, "getString(...)");
        // This AAD is the manifest value that readManifest has already compared against the
        // expected bytes.
        byte[] plain = BundleCrypto.decrypt(encrypted, key, nonce, decodeBase64(aadBase64));
        try {
            // Requires exactly the plaintext length named in the manifest, and at least 8 bytes so
            // the header can be read.
            if (plain.length != m.getInt("plainBytes") || plain.length < 8) throw new IllegalArgumentException("Failed requirement.");
            // The decrypted bundle must start with the expected magic header
            byte[] header = ArraysKt.copyOfRange(plain, 0, 8);
            boolean headerOk = Arrays.equals(header, new byte[]{-58, 31, -68, 3, -63, 3, 25, 31});
            if (!headerOk) throw new IllegalArgumentException("Failed requirement.");
            // Checked after decryption but before MemoryBundle.create, because the ResourcesLoader
            // API used by ProtectedResources exists only from API level 30.
            if (Build.VERSION.SDK_INT < 30) throw new IllegalStateException("Protected bundle requires Android 11 or later");
            int handle = MemoryBundle.create(plain);
            try {
                // A negative handle counts as failure, and the short circuit keeps isReadOnly from
                // being called with it.
                boolean readOnly = handle >= 0 && MemoryBundle.isReadOnly(handle);
                if (!readOnly) throw new IllegalStateException("Check failed.");
                // The handle is passed on as the file descriptor that BundleAssetsProvider wraps.
                ProtectedResources.INSTANCE.install(ctx, handle, (long) plain.length);
                cachedHandle = handle;
            } catch (Exception e) {
                // Closes the handle when install throws; cachedHandle is set only after install
                // succeeds.
                MemoryBundle.close(handle);
                throw e;
            }
        } finally {
            // Zeroes the heap copy of the plaintext on every outcome, success or failure.
            ArraysKt.fill(plain, (byte) 0, 0, plain.length);
        }
    }

    /**
     * Returns true if the bundle is already active or activation succeeds, and false when no
     * usable wrapped key is stored. Verification or decryption failures throw instead of returning
     * false.
     */
    public final synchronized boolean tryActivate(Context ctx) throws PackageManager.NameNotFoundException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (cachedHandle >= 0) return true;
        JSONObject manifest = readManifest(ctx);
        // The manifest is verified before the stored key is read, so loadKey receives a checked
        // buildId.
        byte[] key = loadKey(ctx, manifest);
        if (key == null) return false;
        try {
            activate(ctx, manifest, key);
            return true;
        } finally {
            // Zeroes the unwrapped key whether activate succeeds or throws.
            ArraysKt.fill(key, (byte) 0, 0, key.length);
        }
    }

    /**
     * Returns the verified manifest with an added manifestSHA256 field; any failed check throws.
     */
    public final JSONObject readManifest(Context ctx) throws PackageManager.NameNotFoundException,
            IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        byte[] manifestBytes = readAsset(ctx, "manifest.json", 8192);
        byte[] signature = readAsset(ctx, "manifest.sig", 128);
        byte[] publicKey = decodeBase64("");
        // The signature is checked over the raw bytes before they are parsed as JSON.
        BundleCrypto.verifyManifest(manifestBytes, signature, publicKey);
        Charset charset = Charsets.UTF_8;
        JSONObject m = new JSONObject(new String(manifestBytes, charset));
        // format must be 1, and packageId must equal the running package name.
        if (m.getInt("format") != 1 || !kotlin.jvm.internal.Intrinsics.areEqual(m.getString("packageId"), ctx.getPackageName())) throw new IllegalArgumentException("Failed requirement.");
        // versionCode must be 16, the same number built into the expected AAD below.
        if (m.getLong("versionCode") != (long) 16) throw new IllegalArgumentException("Failed requirement.");
        String buildId = m.getString("buildId");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(buildId, "getString(...)");
        // matches covers the whole string, so buildId must be exactly 48 lowercase hex characters;
        // it serves as both the preference key and the key-wrapping AAD.
        if (!new kotlin.text.Regex("[a-f0-9]{48}").matches(buildId)) throw new IllegalArgumentException("Failed requirement.");

        PackageManager pm = ctx.getPackageManager();
        // From API 28 the certificates come from SigningInfo; older versions read the signatures
        // field.
        PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = info.signingInfo;
            kotlin.jvm.internal.Intrinsics.checkNotNull(signingInfo);
            signatures = signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
            kotlin.jvm.internal.Intrinsics.checkNotNull(signatures);
        }
        // Exactly one signer is required, and the lowercase hex SHA-256 of its certificate must
        // equal certificateSHA256.
        boolean hasSigner = signatures.length == 1;
        if (!hasSigner || !kotlin.jvm.internal.Intrinsics.areEqual(BundleCrypto.sha256Hex(signatures[0].toByteArray()), m.getString("certificateSHA256"))) {
            throw new IllegalArgumentException("Application signature mismatch");
        }
        // Expected AAD is "elnolor.bundle.v1|" + package name + "|16|" + buildId. The manifest's
        // aad must decode to exactly these bytes.
        StringBuilder builder = new StringBuilder();
        builder.append("elnolor.bundle.v1|");
        builder.append(ctx.getPackageName());
        builder.append("|");
        builder.append(16);
        builder.append("|");
        builder.append(m.getString("buildId"));
        String aadText = builder.toString();
        byte[] expectedAad = aadText.getBytes(charset);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(expectedAad, "getBytes(...)");
        String aadBase64 = m.getString("aad");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(aadBase64, "getString(...)");
        if (!Arrays.equals(decodeBase64(aadBase64), expectedAad)) throw new IllegalArgumentException("Failed requirement.");
        // Adds the hash of the verified bytes for callers; put replaces any existing field with
        // that name.
        m.put("manifestSHA256", BundleCrypto.sha256Hex(manifestBytes));
        return m;
    }

}
