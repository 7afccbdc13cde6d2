/*
 * Defers a call passing the captured byte array to WebViewAdPlayer's d, c or k, chosen by a being
 * 0, 1 or anything else.
 */
package com.unity3d.ads.adplayer;

public final class e_2 implements kotlin.jvm.functions.Function0 {
    public final byte[] b;
    public final int a;

    public e_2(byte[] bytes, int i) {
        a = i;
        b = bytes;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return WebViewAdPlayer.d(b);
            case 1:
                return WebViewAdPlayer.c(b);
            default:
                return WebViewAdPlayer.k(b);
        }
    }
}
