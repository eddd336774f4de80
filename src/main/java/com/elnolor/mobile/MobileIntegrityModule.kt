/*
 * Exposes a React Native module that manages one Android Keystore EC signing key used as a
 * device-integrity credential. JavaScript calls createHardwareAttestation with a server challenge;
 * it replaces any existing key, binds the challenge into the key's attestation certificate chain
 * and returns that chain with a key id. signHardwareAssertion then signs payloads with the same
 * key until it is replaced or reset. Every keystore method runs on one background thread and
 * settles its promise from there, so replacement, inspection, signing and reset never overlap. The
 * public Play Integrity method always rejects, and the reported preferred provider is always
 * hardware.
 */
package com.elnolor.mobile

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executors

@ReactModule(name = MobileIntegrityModule.NAME)
class MobileIntegrityModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val HARDWARE_KEY_ALIAS = "whatjp_mobile_integrity_v3"
    const val NAME = "MobileIntegrity"

    /**
     * The one place that resolves a standard Play Integrity token, for the success listener and
     * PromiseCallback alike.
     */
    @JvmStatic
    fun handleStandardTokenResponse(
      promise: Promise,
      response: StandardIntegrityManager.StandardIntegrityToken?,
    ): Any {
      // Resolves with provider "play" and the token string; a null response resolves with a null
      // token rather than rejecting.
      promise.resolve(
        Arguments.createMap().apply {
          putString("provider", "play")
          putString("token", response?.token())
        }
      )
      return Unit
    }
  }

  /**
   * All four keystore methods queue onto this one thread. This keeps the delete-then-generate
   * steps of an attestation from interleaving with a signature or a reset.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Built on first access from the application context, not the activity.
   */
  private val standardManager by lazy {
    IntegrityManagerFactory.createStandard(reactContext.applicationContext)
  }

  @Volatile
  private var standardProvider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null

  override fun getName() = NAME

  // Queued work still settles its promises; the worker thread then ends.
  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  @ReactMethod
  fun getPreferredProvider(promise: Promise) {
    // Always resolves "hardware", whatever the device supports.
    promise.resolve("hardware")
  }

  @ReactMethod
  fun requestStandardIntegrityToken(nonce: String?, promise: Promise) {
    // Always rejects, so JavaScript gets no Play token through this method.
    promise.reject("E_PLAY_INTEGRITY_CONFIG", "Direct distribution uses hardware attestation")
  }

  @ReactMethod
  fun getHardwareKeyInfo(promise: Promise) {
    executor.execute {
      try {
        val keyStore = androidKeyStore()
        // With no key, the result has no keyId or hardwareLevel. JavaScript must test "exists"
        // before using those fields.
        if (!keyStore.containsAlias(HARDWARE_KEY_ALIAS)) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("exists", false)
            putString("keyAlias", HARDWARE_KEY_ALIAS)
            putString("packageId", reactContext.packageName)
          })
          return@execute
        }
        promise.resolve(hardwareKeyInfo(keyStore).apply {
          putBoolean("exists", true)
        })
      } catch (error: Exception) {
        promise.reject("E_HARDWARE_KEY_INFO", "Unable to inspect the hardware key", error)
      }
    }
  }

  @ReactMethod
  fun createHardwareAttestation(challenge: String?, promise: Promise) {
    executor.execute {
      try {
        val challengeBytes = decodeBase64URL(challenge)
        // A 32-byte challenge is 43 URL-safe characters without padding. Null, blank or malformed
        // input fails here or in decoding, and the catch below turns that into an
        // E_HARDWARE_ATTESTATION rejection.
        require(challengeBytes.size == 32) {
          "The attestation challenge must be 32 bytes"
        }

        val keyStore = androidKeyStore()
        // Each attestation makes a new key pair, so any keyId returned earlier stops matching
        // later signatures.
        if (keyStore.containsAlias(HARDWARE_KEY_ALIAS)) {
          keyStore.deleteEntry(HARDWARE_KEY_ALIAS)
        }

        // StrongBox is tried only on API 28 and later. If generation throws ProviderException, any
        // partial entry is removed and a normal hardware-backed key is generated. The flag is
        // cleared so "strongBoxRequested" is true only when the StrongBox attempt itself
        // succeeded.
        var requestedStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        if (requestedStrongBox) {
          try {
            generateHardwareKey(challengeBytes, strongBox = true)
          } catch (_: ProviderException) {
            // StrongBox is not available: fall back to a regular hardware-backed key.
            if (keyStore.containsAlias(HARDWARE_KEY_ALIAS)) {
              keyStore.deleteEntry(HARDWARE_KEY_ALIAS)
            }
            generateHardwareKey(challengeBytes, strongBox = false)
            requestedStrongBox = false
          }
        } else {
          generateHardwareKey(challengeBytes, strongBox = false)
        }

        val reloadedKeyStore = androidKeyStore()
        val chain = reloadedKeyStore.getCertificateChain(HARDWARE_KEY_ALIAS)
          ?: throw IllegalStateException("Android Keystore returned no attestation chain")
        // A chain of one certificate carries no attestation. The key is deleted so no unattested
        // key stays under the alias for signHardwareAssertion to use.
        if (chain.size < 2) {
          reloadedKeyStore.deleteEntry(HARDWARE_KEY_ALIAS)
          throw IllegalStateException("Hardware-backed key attestation is unavailable")
        }

        val info = hardwareKeyInfo(reloadedKeyStore).apply {
          putBoolean("exists", true)
          putBoolean("strongBoxRequested", requestedStrongBox)
          // Certificates are standard Base64 of their DER encoding in keystore order, unlike the
          // URL-safe keyId and signatures.
          putArray("certificateChain", Arguments.createArray().apply {
            chain.forEach { certificate ->
              pushString(Base64.encodeToString(certificate.encoded, Base64.NO_WRAP))
            }
          })
        }
        promise.resolve(info)
      } catch (error: Exception) {
        promise.reject("E_HARDWARE_ATTESTATION", "Trusted Android hardware attestation is unavailable", error)
      }
    }
  }

  @ReactMethod
  fun signHardwareAssertion(payloadBase64Url: String?, promise: Promise) {
    executor.execute {
      try {
        val payload = decodeBase64URL(payloadBase64Url)
        require(payload.isNotEmpty()) { "The integrity client data is required" }

        val keyStore = androidKeyStore()
        // The Keystore key has no password, so null is passed. A missing alias or a non-private
        // entry turns into the "hardware key is missing" rejection.
        val privateKey = keyStore.getKey(HARDWARE_KEY_ALIAS, null) as? PrivateKey
          ?: throw IllegalStateException("The hardware key is missing")
        // SHA256withECDSA hashes the payload itself, so callers pass the raw client data, not a
        // digest. The result is a DER-encoded ECDSA signature.
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey)
        signature.update(payload)

        val response = Arguments.createMap().apply {
          putString("provider", "hardware")
          putString("keyAlias", HARDWARE_KEY_ALIAS)
          // The keyId is recomputed from the stored certificate, so a verifier can match this
          // signature to the key from the last attestation.
          putString("keyId", hardwareKeyID(keyStore))
          putString("signature", base64URL(signature.sign()))
          putString("platform", "android")
        }
        promise.resolve(response)
      } catch (error: Exception) {
        promise.reject("E_HARDWARE_ASSERTION", "Hardware assertion failed", error)
      }
    }
  }

  @ReactMethod
  fun resetHardwareKey(promise: Promise) {
    executor.execute {
      try {
        val keyStore = androidKeyStore()
        if (keyStore.containsAlias(HARDWARE_KEY_ALIAS)) {
          keyStore.deleteEntry(HARDWARE_KEY_ALIAS)
        }
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("E_HARDWARE_KEY_RESET", "Unable to reset the hardware key", error)
      }
    }
  }

  /**
   * load(null) must run before the AndroidKeyStore instance can be queried.
   */
  private fun androidKeyStore(): KeyStore =
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  /**
   * Makes a P-256 key that can only sign with SHA-256 and needs no user authentication. The
   * challenge is written into the key's attestation certificate.
   */
  private fun generateHardwareKey(challenge: ByteArray, strongBox: Boolean) {
    val builder = KeyGenParameterSpec
      .Builder(HARDWARE_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setAttestationChallenge(challenge)
      .setUserAuthenticationRequired(false)

    // The API check is repeated because setIsStrongBoxBacked does not exist before API 28.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setIsStrongBoxBacked(true)
    }

    KeyPairGenerator
      .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
      .apply { initialize(builder.build()) }
      .generateKeyPair()
  }

  // The key id is the URL-safe SHA-256 digest of the encoded public key.
  private fun hardwareKeyID(keyStore: KeyStore): String {
    // For example, the 32-byte digest encodes to a 43-character id. It is the same value across
    // key info, attestation and assertion responses for one key.
    val certificate = keyStore.getCertificate(HARDWARE_KEY_ALIAS)
      ?: throw IllegalStateException("The hardware certificate is missing")
    val publicKeyDigest = MessageDigest
      .getInstance("SHA-256")
      .digest(certificate.publicKey.encoded)
    return base64URL(publicKeyDigest)
  }

  /**
   * keyId is put before hardwareLevel. A missing certificate therefore throws here and rejects the
   * caller, while a failure while reading the level only yields "unknown".
   */
  private fun hardwareKeyInfo(keyStore: KeyStore): WritableMap = Arguments.createMap().apply {
    putString("provider", "hardware")
    putString("keyAlias", HARDWARE_KEY_ALIAS)
    putString("keyId", hardwareKeyID(keyStore))
    putString("packageId", reactContext.packageName)
    putString("hardwareLevel", hardwareSecurityLevel(keyStore))
  }

  private fun hardwareSecurityLevel(keyStore: KeyStore): String =
    try {
      val privateKey = keyStore.getKey(HARDWARE_KEY_ALIAS, null) as PrivateKey
      val keyInfo = KeyFactory
        .getInstance(privateKey.algorithm, "AndroidKeyStore")
        .getKeySpec(privateKey, KeyInfo::class.java)

      // On API 31 and later, StrongBox and TEE levels map directly. Every other level, including
      // unknown ones, is reported as "software". Older devices can only report whether the key
      // sits in secure hardware.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        when (keyInfo.securityLevel) {
          KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
          KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
          else -> "software"
        }
      } else {
        @Suppress("DEPRECATION")
        if (keyInfo.isInsideSecureHardware) "tee" else "software"
      }
    } catch (_: Exception) {
      "unknown"
    }

  /**
   * Sends the nonce as the request hash. Success goes through handleStandardTokenResponse and
   * failure rejects with E_PLAY_INTEGRITY_REQUEST.
   */
  private fun requestStandardToken(
    provider: StandardIntegrityManager.StandardIntegrityTokenProvider,
    nonce: String?,
    promise: Promise
  ) {
    provider
      .request(
        StandardIntegrityManager.StandardIntegrityTokenRequest
          .builder()
          .setRequestHash(nonce)
          .build()
      )
      .addOnSuccessListener { response -> handleStandardTokenResponse(promise, response) }
      .addOnFailureListener { error ->
        promise.reject("E_PLAY_INTEGRITY_REQUEST", "Play Integrity request failed", error)
      }
  }

  /**
   * URL-safe alphabet with no padding or line breaks, so 32 bytes become 43 characters.
   */
  private fun base64URL(data: ByteArray): String = Base64.encodeToString(
    data,
    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
  )

  private fun decodeBase64URL(value: String?): ByteArray {
    // Null or whitespace-only input yields an empty array instead of throwing. Each caller then
    // rejects it through its own size check.
    val data = value?.trim().orEmpty()
    if (data.isEmpty()) {
      return ByteArray(0)
    }
    return Base64.decode(data, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  }

}
