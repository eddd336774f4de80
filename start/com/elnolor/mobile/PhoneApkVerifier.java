/*
 * Checks a v1 JAR-signed APK by reading every entry outside META-INF so that JarFile verifies its
 * digest, and requires all such entries to carry an equal signer array. The first certificate of
 * that signer becomes the package's single signature, reported with the JAR scheme. Every failure
 * becomes a parse error instead of an exception. The unverified lookup runs the same full check.
 */
package com.elnolor.mobile;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's APK signature check, for JAR-signed (v1) packages: every entry outside META-INF must
 * verify and carry the same signer, whose certificate becomes the package's signature.
 * Robolectric's own check needs native zip and memory-mapping code that the JVM lacks.
 */
@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
public class PhoneApkVerifier {
  @Implementation
  protected static ParseResult<SigningDetails> verify(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
    CodeSigner[] signers = null;
    // The second argument turns on signature verification for entries read from the jar.
    try (JarFile jar = new JarFile(apkPath, true)) {
      byte[] buffer = new byte[8192];
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // An entry's code signers are only set once its stream has been read to the end; without
        // this read, getCodeSigners stays null.
        try (InputStream data = jar.getInputStream(entry)) { while (data.read(buffer) >= 0) { } }
        CodeSigner[] entrySigners = entry.getCodeSigners();
        // An unsigned entry fails at once, and a later entry whose signers differ element by
        // element from the first one's also fails.
        if (entrySigners == null || (signers != null && !Arrays.equals(signers, entrySigners)))
          return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "Unsigned or mixed entry " + entry.getName());
        signers = entrySigners;
      }
      // An archive holding only directories or META-INF entries leaves signers null.
      if (signers == null) return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "No signed entries");
      // A certificate path begins with the signer's own certificate.
      Signature signature = new Signature(signers[0].getSignerCertPath().getCertificates().get(0).getEncoded());
      return input.success(new SigningDetails(new Signature[] {signature}, SigningDetails.SignatureSchemeVersion.JAR));
    } catch (Exception e) {
      // A digest mismatch on a tampered entry surfaces here as a SecurityException, along with I/O
      // errors.
      return input.error(PackageManager.INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING, e.toString());
    }
  }

  @Implementation
  protected static ParseResult<SigningDetails> unsafeGetCertsWithoutVerification(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
    return verify(input, apkPath, minSignatureSchemeVersion);
  }
}
