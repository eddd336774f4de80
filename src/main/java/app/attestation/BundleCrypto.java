/*
 * Static AES-GCM decryption, SHA-256 hex hashing and ECDSA signature checks, used to validate and
 * open the protected bundle. The decrypt and verifyManifest methods reject out-of-range input with
 * SecurityException before any provider is used, and let provider exceptions reach the caller.
 */
package app.attestation;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class BundleCrypto {
    public static byte[] decrypt(byte[] data, byte[] key, byte[] nonce, byte[] aad)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Requires a 256-bit key and a 96-bit nonce. Ciphertext must be at least the 16-byte tag
        // and at most 128 MiB (134217728 bytes).
        if (key.length != 32 || nonce.length != 12 || data.length < 16 || data.length > 134217728)
            throw new SecurityException("Invalid encrypted bundle");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        c.updateAAD(aad);
        return c.doFinal(data);
    }

    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            out.append(String.format(java.util.Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    public static void verifyManifest(byte[] manifest, byte[] signature, byte[] publicKey)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // These caps match the asset read limits in ProtectedBundle.readManifest: 8192 bytes for
        // the manifest and 128 for the DER signature.
        if (manifest.length == 0 || manifest.length > 8192 || signature.length > 128)
            throw new SecurityException("Invalid manifest size");
        Signature s = Signature.getInstance("SHA256withECDSA");
        // The public key must be X.509 SubjectPublicKeyInfo encoded; a malformed key throws
        // InvalidKeySpecException.
        s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        s.update(manifest);
        // A mismatch shows up as false rather than as an exception, so it is turned into
        // SecurityException here.
        if (!s.verify(signature))
            throw new SecurityException("Invalid manifest signature");
    }

}
