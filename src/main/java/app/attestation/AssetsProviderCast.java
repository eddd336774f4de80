/*
 * Casts an arbitrary object to the platform AssetsProvider type; an object that is not a provider
 * throws ClassCastException.
 */
package app.attestation;

import android.content.res.loader.AssetsProvider;

public abstract class AssetsProviderCast {
    public static AssetsProvider toAssetsProvider(Object provider) {
        return (AssetsProvider) provider;
    }
}
