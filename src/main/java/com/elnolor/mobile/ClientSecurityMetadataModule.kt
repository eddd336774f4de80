/*
 * Supplies JavaScript with fixed build and distribution constants together with a per-installation
 * identifier. The identifier is created once, stored in private shared preferences, and read back
 * on later calls.
 */
package com.elnolor.mobile

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.annotations.ReactModule
import java.util.UUID

@ReactModule(name = ClientSecurityMetadataModule.NAME)
class ClientSecurityMetadataModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  override fun getConstants(): Map<String, Any> =
    mapOf(
      "versionName" to "1.2.1",
      "versionCode" to 16,
      "applicationId" to reactContext.packageName,
      "flavor" to "korean",
      "storeChannel" to "direct",
      "androidDistribution" to "direct",
      "usesPlayBilling" to false,
      "securityVersion" to 3,
      "installationId" to installationId(),
    )

  private fun installationId(): String {
    synchronized(installationLock) {
      val preferences = reactContext.getSharedPreferences("elnolor_security_v3", android.content.Context.MODE_PRIVATE)
      // Returns the stored value when present, so every later call gets the same UUID as the
      // first.
      preferences.getString(INSTALLATION_ID_KEY, null)?.let { return it }

      val generated = UUID.randomUUID().toString()
      // commit writes synchronously and returns whether it succeeded; on failure check throws, so
      // an identifier that was not saved is never returned.
      check(preferences.edit().putString(INSTALLATION_ID_KEY, generated).commit()) {
        "Installation identity could not be persisted"
      }
      return generated
    }
  }

  companion object {
    const val NAME = "ClientSecurityMetadata"
    private const val INSTALLATION_ID_KEY = "installation_id"
    /**
     * Shared by every instance through the companion, so two concurrent first calls cannot create
     * different identifiers.
     */
    private val installationLock = Any()
  }
}
