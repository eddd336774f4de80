/*
 * Answers a SigningInfo's content signers from those set on its shadow, or else from the
 * signatures inside the real object's private signing details, read by reflection.
 */
package com.elnolor.mobile;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

/** A package's signing info answers the signers it was built from (Robolectric's only those set on it). */
@Implements(SigningInfo.class)
public class PhoneSigningInfo extends ShadowSigningInfo {
  @RealObject private SigningInfo real;

  @Implementation
  @Override
  protected Signature[] getApkContentsSigners() {
    Signature[] set = super.getApkContentsSigners();
    // Signatures set on the shadow, as Phone.setUp does for the installed app, take precedence
    // over the ones built in.
    if (set != null) return set;
    try {
      java.lang.reflect.Field details = SigningInfo.class.getDeclaredField("mSigningDetails");
      details.setAccessible(true);
      return ((SigningDetails) details.get(real)).getSignatures();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
