/*
 * Obtains a 32-byte secret from a remote service after proving that the device can make
 * hardware-attested keys. createAttestation makes a temporary RSA key pair and sends its public
 * half, with build data, to the challenge endpoint. It then uses the returned requestHash as the
 * attestation challenge for a new EC key in the Android Keystore. The key's certificate chain goes
 * to the activate endpoint, and the envelope that comes back is decrypted with the temporary RSA
 * private key. Both requests go through post, which adds client headers and a per-installation id
 * kept in shared preferences.
 */
package app.attestation

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.net.ssl.HttpsURLConnection
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

object BundleAttestor {
    private const val BASE = "https://api.bundle-service.example/bff/mobile/api/mobile-integrity/bootstrap"
    private const val ALIAS = "elnolor.bundle.attestation.v1"
    private const val VERSION = "3"
    private const val VARIANT = "kr"

    /**
     * NO_WRAP keeps the output on one line with no line breaks, so it can sit inside a JSON string
     * value.
     */
    private fun toBase64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Sends body as JSON to BASE plus path and returns the response's data object. Any status
     * other than 200, a body over 16,384 bytes, or JSON without data throws, and the connection is
     * disconnected in every case.
     */
    private fun post(context: Context, path: String, body: JSONObject): JSONObject {
        val connection = URL(BASE + path).openConnection() as HttpsURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                // Redirects are not followed, so a 3xx answer reaches the status check below and
                // fails there.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                val preferences = context.getSharedPreferences("bundle-installation", Context.MODE_PRIVATE)
                // The id is made once and reused on later calls. commit writes synchronously, and
                // check throws if the write fails, so no request goes out with an id that was not
                // stored.
                val id = preferences.getString("id", null) ?: UUID.randomUUID().toString().also {
                    check(preferences.edit().putString("id", it).commit())
                }
                setRequestProperty("X-Client-Security-Version", VERSION)
                setRequestProperty("X-Client-Installation-ID", id)
                setRequestProperty("X-Client-Build", "16")
                setRequestProperty("X-Client-Platform", "android")
                setRequestProperty("X-Client-Variant", VARIANT)
                setRequestProperty("X-Client-Version", "1.2.1")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            if (connection.responseCode != 200) error("Activation service rejected request (${connection.responseCode})")

            val response = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(2048)
                while (true) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead < 0) break
                    // With 2048-byte reads, eight full reads reach exactly 16,384 and pass. Any
                    // further bytes make require throw.
                    require(out.size() + bytesRead <= 16_384)
                    out.write(buffer, 0, bytesRead)
                }
                out.toByteArray()
            }.toString(Charsets.UTF_8)
            return JSONObject(response).getJSONObject("data")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Synchronized because every call uses the same keystore alias, so concurrent calls would
     * delete or replace each other's key.
     */
    @Synchronized
    fun createAttestation(ctx: Context, m: JSONObject): ByteArray {
        // This pair exists only in memory for this call. Its public key lets the service encrypt
        // the result so that only this call can decrypt it.
        val keys = KeyPairGenerator.getInstance("RSA").run {
            initialize(2048)
            generateKeyPair()
        }

        val challenge = post(
            ctx,
            "/challenge",
            JSONObject()
                .put("buildId", m.getString("buildId"))
                .put("manifestSHA256", m.getString("manifestSHA256"))
                .put("packageId", ctx.packageName)
                .put("publicKey", toBase64(keys.public.encoded)),
        )
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Removes any key left under the alias so that the chain read later belongs to the key
        // made with this challenge.
        if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS)
        try {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").run {
                initialize(
                    KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    )
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(
                            Base64.decode(
                                challenge.getString("requestHash"),
                                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                            ),
                        )
                        .build(),
                )
                generateKeyPair()
            }

            val chain = keyStore.getCertificateChain(ALIAS) ?: error("Hardware attestation unavailable")
            // Accepts from 2 to 8 certificates, and any other count throws.
            require(chain.size in 2..8)
            val response = post(
                ctx,
                "/activate",
                JSONObject()
                    .put("challengeId", challenge.getString("id"))
                    .put("certificateChain", JSONArray().apply { chain.forEach { put(toBase64(it.encoded)) } }),
            )
            // The envelope is RSA-OAEP encrypted to the temporary key, labelled with the build id.
            val decrypt = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                // The OAEP label is the buildId bytes, so doFinal throws if the service labelled
                // the envelope differently.
                init(
                    Cipher.DECRYPT_MODE,
                    keys.private,
                    OAEPParameterSpec(
                        "SHA-256",
                        "MGF1",
                        MGF1ParameterSpec.SHA256,
                        PSource.PSpecified(m.getString("buildId").toByteArray()),
                    ),
                )
            }
            val envelope = Base64.decode(response.getString("envelope"), Base64.NO_WRAP)
            // The result must be exactly 32 bytes, otherwise require throws and nothing is
            // returned.
            return decrypt.doFinal(envelope).also { require(it.size == 32) }
        } finally {
            // The attestation key is removed whether or not activation succeeded.
            if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS)
        }
    }
}
