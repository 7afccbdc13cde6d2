package com.cydero.tophat.ogopogo;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Two calls that Robolectric answers unlike a device, made to answer as the device does:
 * resolveContentProvider with ComponentInfoFlags (API 33+), and ContentResolver.call on an
 * authority that nothing provides, which a device refuses with "Unknown authority".
 * Use with {@code @Config(shadows = {DeviceShadows.Packages.class, DeviceShadows.Resolver.class})}.
 */
public final class DeviceShadows {
    private DeviceShadows() {}

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Packages extends ShadowApplicationPackageManager {
        @Implementation(minSdk = 33)
        protected ProviderInfo resolveContentProvider(String authority, PackageManager.ComponentInfoFlags flags) {
            return resolveContentProvider(authority, (int) flags.getValue());
        }
    }

    @Implements(android.content.ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected Bundle call(Uri uri, String method, String arg, Bundle extras) {
            if (RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(uri.getAuthority(), 0) == null) {
                throw new IllegalArgumentException("Unknown authority " + uri.getAuthority());
            }
            return super.call(uri, method, arg, extras);
        }
    }
}
