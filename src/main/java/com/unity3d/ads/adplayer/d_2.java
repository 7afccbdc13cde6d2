/*
 * Defers one of two static FullScreenWebViewDisplay methods on the display held in b: f when a is
 * 0, e for every other value.
 */
package com.unity3d.ads.adplayer;

public final class d_2 implements kotlin.jvm.functions.Function0 {
    public final FullScreenWebViewDisplay b;
    public final int a;

    public d_2(FullScreenWebViewDisplay fullScreenWebViewDisplay, int i) {
        a = i;
        b = fullScreenWebViewDisplay;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return FullScreenWebViewDisplay.f(b);
            default:
                return FullScreenWebViewDisplay.e(b);
        }
    }
}
