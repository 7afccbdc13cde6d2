/*
 * Turns thirty parameterless static calls into one Function0 selected by the index a, with no
 * other captured state. Case 0 goes to WebViewAdPlayer, cases 1 and 2 read
 * AppForegroundDurationObserver, cases 3 to 10 call HandleInvocationsFromAdViewer, and cases 11
 * onward call ServiceProvider. The chosen method runs again on every invoke, so nothing is cached
 * here.
 */
package com.unity3d.ads.adplayer;

import com.unity3d.ads.core.data.datasource.AppForegroundDurationObserver;
import com.unity3d.ads.core.domain.HandleInvocationsFromAdViewer;
import com.unity3d.services.core.di.ServiceProvider;

public final class j_2 implements kotlin.jvm.functions.Function0 {
    public final int a;

    public j_2(int i) {
        a = i;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return WebViewAdPlayer.h();
            case 1:
                // Long.valueOf boxes the primitive long so it can be returned as Object; values
                // from -128 to 127 come from the shared Long cache.
                return Long.valueOf(AppForegroundDurationObserver.a());
            case 2:
                return Long.valueOf(AppForegroundDurationObserver.b());
            case 3:
                return HandleInvocationsFromAdViewer.c();
            case 4:
                return HandleInvocationsFromAdViewer.C();
            case 5:
                return HandleInvocationsFromAdViewer.h();
            case 6:
                return HandleInvocationsFromAdViewer.n();
            case 7:
                return HandleInvocationsFromAdViewer.r();
            case 8:
                return HandleInvocationsFromAdViewer.B();
            case 9:
                return HandleInvocationsFromAdViewer.f();
            case 10:
                return HandleInvocationsFromAdViewer.N();
            // Indices 11 to 28 map one-to-one onto ServiceProvider static methods, so renumbering
            // a case changes which object every holder of that index receives.
            case 11:
                return ServiceProvider.j();
            case 12:
                return ServiceProvider.V0();
            case 13:
                return ServiceProvider.h2();
            case 14:
                return ServiceProvider.Y0();
            case 15:
                return ServiceProvider.v2();
            case 16:
                return ServiceProvider.c2();
            case 17:
                return ServiceProvider.t();
            case 18:
                return ServiceProvider.w1();
            case 19:
                return ServiceProvider.R1();
            case 20:
                return ServiceProvider.N1();
            case 21:
                return ServiceProvider.O2();
            case 22:
                return ServiceProvider.q1();
            case 23:
                return ServiceProvider.t2();
            case 24:
                return ServiceProvider.O();
            case 25:
                return ServiceProvider.K1();
            case 26:
                return ServiceProvider.G0();
            case 27:
                return ServiceProvider.a();
            case 28:
                return ServiceProvider.f3();
            // Index 29 and any out-of-range value, including negatives, reach ServiceProvider.I0.
            default:
                return ServiceProvider.I0();
        }
    }
}
