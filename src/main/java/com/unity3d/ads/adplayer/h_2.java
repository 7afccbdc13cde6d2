/*
 * Defers a call with the captured string: WebViewAdPlayer.b when a is 0,
 * AndroidUpdateAdQualitySessionToken.a for any other value of a.
 */
package com.unity3d.ads.adplayer;

import com.unity3d.ads.core.domain.adquality.AndroidUpdateAdQualitySessionToken;

public final class h_2 implements kotlin.jvm.functions.Function0 {
    public final int a;
    public final String b;

    public h_2(String str, int i) {
        a = i;
        b = str;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return WebViewAdPlayer.b(b);
            default:
                return AndroidUpdateAdQualitySessionToken.a(b);
        }
    }
}
