/*
 * Bundles thirteen no-argument callbacks into one Function0; a picks the case and b holds the
 * captured object. Most cases pass b to a static method on a data source or repository class and
 * return its result, while cases 2 to 4 and 10 hand AndroidAdQualityVersionDataSource or
 * AndroidInitializeAdQuality an error object instead of an instance. Case 11 asks b for an
 * iterator, and any other index returns b unchanged.
 */
package com.unity3d.ads.adplayer;

import com.unity3d.ads.core.data.datasource.AndroidAdQualityVersionDataSource;
import com.unity3d.ads.core.data.datasource.AndroidGoogleAppIdDataSource;
import com.unity3d.ads.core.data.datasource.UniversalRequestDataStoreProvider;
import com.unity3d.ads.core.data.repository.AndroidDiagnosticEventRepository;
import com.unity3d.ads.core.data.repository.AndroidMediationRepository;
import com.unity3d.ads.core.domain.adquality.AndroidInitializeAdQuality;
import com.unity3d.services.ads.offerwall.OfferwallEvent;

public final class b_2 implements kotlin.jvm.functions.Function0 {
    public final int a;
    public final Object b;

    public b_2(Object obj, int i) {
        a = i;
        b = obj;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return AndroidFullscreenWebViewAdPlayer.a((AndroidFullscreenWebViewAdPlayer) b);
            case 1:
                return WebViewAdPlayer.e((OfferwallEvent) b);
            case 2:
                return AndroidAdQualityVersionDataSource.a((NoClassDefFoundError) b);
            case 3:
                return AndroidAdQualityVersionDataSource.b((ClassNotFoundException) b);
            case 4:
                return AndroidAdQualityVersionDataSource.d((NoSuchMethodError) b);
            case 5:
                return AndroidAdQualityVersionDataSource.c((AndroidAdQualityVersionDataSource) b);
            case 6:
                return AndroidGoogleAppIdDataSource.a((AndroidGoogleAppIdDataSource) b);
            case 7:
                return UniversalRequestDataStoreProvider.a((UniversalRequestDataStoreProvider) b);
            case 8:
                return AndroidDiagnosticEventRepository.b((AndroidDiagnosticEventRepository) b);
            case 9:
                return AndroidMediationRepository.a((AndroidMediationRepository) b);
            case 10:
                return AndroidInitializeAdQuality.a((Throwable) b);
            case 11:
                // A new iterator is requested from b on every invoke, so each call starts its own
                // traversal.
                return ((Iterable) b).iterator();
            default:
                // Index 12 and any value outside 0 to 11 return the captured object itself, so the
                // callback acts as a constant supplier.
                return b;
        }
    }
}
