/*
 * Calls the smaller native modules through the React host and checks their results: dictionary
 * asset loading, starter audio path rules, radio schedule limits, learning reminder clamping, and
 * one-click login without a key. It also checks a lasting installation id and the hardware
 * attestation key's chain, signature and reset.
 */
package com.elnolor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ModuleJobsTest extends AppTest {
  @Test
  public void dictionaryResolvesTheGzipAssetText() throws Exception {
    assertTrue(call("KoreanDictionary", "loadEnglish", "").contains("사랑\\tlove"));
  }

  @Test
  public void starterAudioRejectsPathsOutsideItsFolder() throws Exception {
    // A parent-directory step and a different folder are both refused, and a raw resource URI
    // naming no resource is rejected with its own code.
    assertTrue(call("StarterAudio", "playAsset", "\"starter_audio/../x.mp3\"").startsWith("rejected E_STARTER_AUDIO_PATH"));
    assertTrue(call("StarterAudio", "playAsset", "\"other/x.mp3\"").startsWith("rejected E_STARTER_AUDIO_PATH"));
    assertTrue(call("StarterAudio", "playRawResource", "\"android.resource://com.elnolor.korean/raw/none\"").startsWith("rejected E_RAW_AUDIO_NOT_FOUND"));
  }

  @Test
  public void radioScheduleArmsOneAlarmPerEnabledSlotAndRefusesMoreThanSix() throws Exception {
    String rows = "\"[{\\\"enabled\\\":true,\\\"hour\\\":8,\\\"minute\\\":0},{\\\"enabled\\\":false,\\\"hour\\\":9,\\\"minute\\\":0},{\\\"enabled\\\":true,\\\"hour\\\":25,\\\"minute\\\":0}]\"";
    // Of the three rows, the disabled one arms nothing, and both enabled rows arm an alarm,
    // including the one with hour 25, giving 2.
    assertEquals("resolved true", call("RadioMedia", "schedule", rows));
    AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    // Seven rows are refused, even when every row is empty.
    assertTrue(call("RadioMedia", "schedule", "\"[{},{},{},{},{},{},{}]\"").startsWith("rejected E_RADIO_SCHEDULE"));
  }

  @Test
  public void learningReminderClampsTheTimeAndCancels() throws Exception {
    assertEquals("resolved true", call("LearningReminder", "setEnabled", "true, 25, -5"));
    // Hour 25 comes back as 23, and minute −5 comes back as 0.
    assertEquals("resolved {\"scheduled\":true,\"systemEnabled\":true,\"hour\":23,\"minute\":0}", call("LearningReminder", "getStatus", ""));
    // Disabling resolves false and leaves nothing scheduled.
    assertEquals("resolved false", call("LearningReminder", "setEnabled", "false, 8, 0"));
    assertTrue(call("LearningReminder", "getStatus", "").contains("\"scheduled\":false"));
  }

  @Test
  public void oneClickLoginIsUnavailableWithoutItsKey() throws Exception {
    assertEquals(false, host.getConstants("OneClickAuth").get("configured"));
    assertTrue(call("OneClickAuth", "authorize", "true, {}").startsWith("rejected ONE_CLICK_UNAVAILABLE"));
  }

  @Test
  public void installationIdStaysAcrossModuleInstancesAndRestarts() throws Exception {
    Object first = host.getConstants("ClientSecurityMetadata").get("installationId");
    // A second module instance on the same context reads the same id, and after
    // Phone.restartProcess a module on a fresh context still reads it.
    Object second = new ClientSecurityMetadataModule(host.getCurrentReactContext()).getConstants().get("installationId");
    assertEquals(first, second);
    Phone.restartProcess();
    assertEquals(first, new ClientSecurityMetadataModule(new com.facebook.react.bridge.ReactApplicationContext(app)).getConstants().get("installationId"));
  }

  @Test
  public void hardwareAttestationGivesAChainOfTwoAndASignatureThatVerifies() throws Exception {
    assertEquals("resolved \"hardware\"", call("MobileIntegrity", "getPreferredProvider", ""));
    assertTrue(call("MobileIntegrity", "requestStandardIntegrityToken", "\"n\"").startsWith("rejected E_PLAY_INTEGRITY_CONFIG"));
    // The short encoded challenge is rejected. The longer one resolves an attestation with two
    // certificates and no StrongBox request, and the key then reports a software hardware level.
    assertTrue(call("MobileIntegrity", "createHardwareAttestation", "\"AAEC\"").startsWith("rejected E_HARDWARE_ATTESTATION"));
    String info = call("MobileIntegrity", "createHardwareAttestation", "\"AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8\"");
    org.json.JSONObject attested = new org.json.JSONObject(info.substring("resolved ".length()));
    assertEquals(2, attested.getJSONArray("certificateChain").length());
    assertEquals(false, attested.getBoolean("strongBoxRequested"));
    assertTrue(call("MobileIntegrity", "getHardwareKeyInfo", "").contains("\"hardwareLevel\":\"software\""));
    // The leaf is the first chain entry. Its public key must verify the assertion signature over
    // the bytes of hello, with the signature given in URL-safe Base64.
    java.security.cert.Certificate leaf = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
        new java.io.ByteArrayInputStream(android.util.Base64.decode(attested.getJSONArray("certificateChain").getString(0), 0)));
    org.json.JSONObject signed = new org.json.JSONObject(call("MobileIntegrity", "signHardwareAssertion", "\"aGVsbG8\"").substring("resolved ".length()));
    java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(leaf.getPublicKey());
    verifier.update("hello".getBytes("UTF-8"));
    assertTrue(verifier.verify(android.util.Base64.decode(signed.getString("signature"), android.util.Base64.URL_SAFE)));
    // Empty input is refused, and after reset the key no longer exists.
    assertTrue(call("MobileIntegrity", "signHardwareAssertion", "\"\"").startsWith("rejected E_HARDWARE_ASSERTION"));
    assertEquals("resolved null", call("MobileIntegrity", "resetHardwareKey", ""));
    assertTrue(call("MobileIntegrity", "getHardwareKeyInfo", "").contains("\"exists\":false"));
  }
}
