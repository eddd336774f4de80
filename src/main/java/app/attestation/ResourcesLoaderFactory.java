/*
 * Creates a new, empty platform ResourcesLoader for ProtectedResources.install.
 */
package app.attestation;

import android.content.res.loader.ResourcesLoader;

public abstract class ResourcesLoaderFactory {
    public static ResourcesLoader newResourcesLoader() {
        return new ResourcesLoader();
    }
}
