/*
 * Callback bound to one WebViewAdPlayer: when a is 0 it passes a Throwable to WebViewAdPlayer.a,
 * otherwise a StorageEventInfo to i; an argument of the wrong type makes the cast throw.
 */
package com.unity3d.ads.adplayer;

import com.unity3d.services.core.device.StorageEventInfo;

import kotlin.jvm.functions.Function1;

public final class f_2 implements Function1 {
    public final int a;
    public final WebViewAdPlayer b;

    public f_2(WebViewAdPlayer webViewAdPlayer, int i) {
        a = i;
        b = webViewAdPlayer;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (a) {
            case 0:
                return WebViewAdPlayer.a(b, (Throwable) obj);
            default:
                return WebViewAdPlayer.i(b, (StorageEventInfo) obj);
        }
    }
}
