/*
 * Serves one file-descriptor-backed region as the bundle asset for the platform resource loader,
 * and answers only for the two accepted bundle paths.
 */
package app.attestation;

import android.content.res.AssetFileDescriptor;
import android.content.res.loader.AssetsProvider;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class BundleAssetsProvider implements AssetsProvider {
    final int fd;
    final long size;
    BundleAssetsProvider(int fd, long size) { this.fd = fd; this.size = size; }
    @Override public AssetFileDescriptor loadAssetFd(String path, int accessMode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
        // Any other path returns null, which tells the loader this provider has no such asset; the
        // prefixed path and the bare path map to the same descriptor.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(path, "assets/elnolor-protected.bundle") && !kotlin.jvm.internal.Intrinsics.areEqual(path, "elnolor-protected.bundle")) return null;
        try {
            // Exposes the whole region, from offset 0 through size; an IOException is rethrown
            // unchecked because loadAssetFd declares no checked exceptions.
            return new AssetFileDescriptor(ParcelFileDescriptor.fromFd(fd), 0, size);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
