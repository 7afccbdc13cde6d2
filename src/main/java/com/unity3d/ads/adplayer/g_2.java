/*
 * Defers WebViewAdPlayer's j, f or l with the captured boolean, selected by a being 0, 1 or any
 * other value.
 */
package com.unity3d.ads.adplayer;

public final class g_2 implements kotlin.jvm.functions.Function0 {
    public final boolean b;
    public final int a;

    public g_2(boolean flag, int i) {
        a = i;
        b = flag;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return WebViewAdPlayer.j(b);
            case 1:
                return WebViewAdPlayer.f(b);
            default:
                return WebViewAdPlayer.l(b);
        }
    }
}
