/*
 * Defers a call to a static method b on the nested class matching the ad held in b, chosen by a as
 * 0 (banner), 1 (interstitial) or any other value (rewarded); the held object must be of that
 * type.
 */
package com.unity3d.ads;

public final class a_2 implements kotlin.jvm.functions.Function0 {
    public final int a;
    public final Object b;

    public a_2(Object obj, int i) {
        a = i;
        b = obj;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return BannerAd$1$1$2.b((BannerAd) b);
            case 1:
                return InterstitialAd$1$1$2.b((InterstitialAd) b);
            default:
                return RewardedAd$1$1$2.b((RewardedAd) b);
        }
    }
}
