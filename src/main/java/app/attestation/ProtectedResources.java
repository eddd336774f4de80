/*
 * Installs the decrypted bundle into an app's Resources through one ResourcesLoader that holds a
 * ResourcesProvider backed by BundleAssetsProvider. The static loader field allows a single
 * install per process; a second call throws IllegalStateException.
 */
package app.attestation;

import android.content.Context;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;

public final class ProtectedResources {
    private static ResourcesLoader loader;
    public static final ProtectedResources INSTANCE = new ProtectedResources();
    private ProtectedResources() {}

    public final void install(Context context, int fd, long size) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        if (loader != null) throw new IllegalStateException("Check failed.");
        BundleAssetsProvider provider = new BundleAssetsProvider(fd, size);
        // ResourcesProvider.empty makes a provider with no resources table that serves files only
        // through the given AssetsProvider.
        ResourcesProvider resources = ResourcesProvider.empty(AssetsProviderCast.toAssetsProvider(provider));
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resources, "empty(...)");
        ResourcesLoader newLoader = ResourcesLoaderFactory.newResourcesLoader();
        newLoader.addProvider(resources);
        // Only the Resources of the context passed in get the loader.
        context.getResources().addLoaders(newLoader);
        loader = newLoader;
    }

}
