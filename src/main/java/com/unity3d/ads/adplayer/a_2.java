/*
 * Packs eleven single-argument callbacks into one Function1, with the case index in a and the
 * captured object in b. Cases 0 to 6 forward the argument, mostly a Throwable, to a static handler
 * along with b; case 3 instead passes a Bundle and a String to MaxAdRevenueListener. The remaining
 * cases render an element as text, call d on a target, collect strings into a list, or pass a
 * string and the argument to g0.
 */
package com.unity3d.ads.adplayer;

import android.os.Bundle;

import com.google.android.gms.appset.AppSetIdInfo;
import com.unity3d.ads.core.data.datasource.AndroidAppSetIdDataSource;
import com.unity3d.ads.core.data.datasource.CachedFIdDataSource;
import com.unity3d.ads.core.data.datasource.MaxAdRevenueListener;
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository;
import com.unity3d.ads.core.domain.events.AdRevenueObserver;
import com.unity3d.ads.core.domain.events.LifecycleEventObserver;
import com.unity3d.services.core.di.UnityAdsModule;

import j8.c_2;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class a_2 implements Function1 {
    public final int a;
    public final Object b;

    public a_2(Object obj, int i) {
        a = i;
        b = obj;
    }

    /**
     * The marker argument only selects this overload; it fixes a at 8 and is not stored.
     */
    public a_2(c_2 target, j8.b_2 marker) {
        a = 8;
        b = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (a) {
            case 0:
                return AndroidFullscreenWebViewAdPlayer.b((AndroidFullscreenWebViewAdPlayer) b, (Throwable) obj);
            case 1:
                return AndroidAppSetIdDataSource.b((AndroidAppSetIdDataSource) b, (AppSetIdInfo) obj);
            case 2:
                return CachedFIdDataSource.a((CachedFIdDataSource) b, (Throwable) obj);
            case 3:
                return MaxAdRevenueListener.a((Bundle) b, (String) obj);
            case 4:
                return AdRevenueObserver.a((AdRevenueObserver) b, (Throwable) obj);
            case 5:
                return LifecycleEventObserver.a((LifecycleEventObserver) b, (Throwable) obj);
            case 6:
                return UnityAdsModule.b((DiagnosticEventRepository) b, (Throwable) obj);
            case 7:
                // If the argument is the very object held in b, returns "(this Collection)"
                // instead of its String.valueOf form; a null argument gives "null".
                return obj == ((e7.d_2) b) ? "(this Collection)" : String.valueOf(obj);
            case 8:
                c_2 target = (c_2) b;
                Throwable th = (Throwable) obj;
                // Calls d on the target with null whatever Throwable is passed, then returns Unit.
                target.d((Object) null);
                return Unit.INSTANCE;
            case 9:
                ArrayList arrayList = (ArrayList) b;
                ((String) obj).getClass();
                arrayList.add((String) obj);
                return Unit.INSTANCE;
            default:
                ((v7.e_2) obj).getClass();
                return y7.h_2.g0((String) b, (v7.e_2) obj);
        }
    }
}
