/*
 * Dispatches response and callback work posted for later execution. The type code picks a case,
 * which casts target and payload to the types it expects and hands them to ActivityHandler,
 * AttributionHandler, PackageHandler, PurchaseVerificationHandler or a listener. The type code and
 * the stored objects must match at construction, because a mismatch shows up only as a
 * ClassCastException at run time. Cases 6, 7, 8 and 9 keep the listener or response in payload and
 * the value in target, unlike the handler cases.
 */
package com.adjust.sdk;

public final class ResponseHandlerRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final Object payload;

    public ResponseHandlerRunnable(int type, Object target, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    // Same as the three-argument form, with target and payload passed in swapped order
    public ResponseHandlerRunnable(int type, Object payload, Object target, boolean flag) {
        this.type = type;
        this.payload = payload;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            // The listener is read through ActivityHandler.b0 at run time, not at construction. If
            // it is null, the trigger is simply dropped.
            case 0:
                AdjustRemoteTrigger adjustRemoteTrigger = (AdjustRemoteTrigger) this.payload;
                OnRemoteTriggerListener onRemoteTriggerListener = ActivityHandler.b0((ActivityHandler) this.target).onRemoteTriggerListener;
                if (onRemoteTriggerListener != null) {
                    onRemoteTriggerListener.onRemoteTrigger(adjustRemoteTrigger);
                }
                break;
            case 1:
                ActivityHandler.n0((ActivityHandler) this.target, (SdkClickResponseData) this.payload);
                break;
            case 2:
                ActivityHandler.j0((ActivityHandler) this.target, (AttributionResponseData) this.payload);
                break;
            case 3:
                ActivityHandler.m0((ActivityHandler) this.target, (PurchaseVerificationResponseData) this.payload);
                break;
            case 4:
                ActivityHandler.p0((ActivityHandler) this.target, (ThirdPartySharingResponseData) this.payload);
                break;
            case 5:
                ActivityHandler.q0((ActivityHandler) this.target, (ResponseData) this.payload);
                break;
            // Here the handler is in target and the listener in payload. The result of
            // ActivityHandler.f0 is passed straight to the listener.
            case 6:
                ((OnThirdPartySharingSettingsReadListener) this.payload).onThirdPartySharingSettingsRead(ActivityHandler.f0((ActivityHandler) this.target));
                break;
            case 7:
                ((OnDeeplinkResolvedListener) this.payload).onDeeplinkResolved(((SdkClickResponseData) this.target).resolvedDeeplink);
                break;
            case 8:
                PurchaseVerificationResponseData purchaseVerificationResponseData = (PurchaseVerificationResponseData) this.payload;
                // The callback comes from the activity package inside the response, and the
                // verification result travels in target.
                purchaseVerificationResponseData.activityPackage.getPurchaseVerificationCallback().onVerificationFinished((AdjustPurchaseVerificationResult) this.target);
                break;
            case 9:
                ((OnDeeplinkResolvedListener) this.payload).onDeeplinkResolved((String) this.target);
                break;
            case 10:
                ActivityHandler.s0((ActivityHandler) this.target, (LicenseData) this.payload);
                break;
            // Cases 11 to 13 take the listener from the e field of the i0_2 target and pass it the
            // payload value.
            case 11:
                ((OnThirdPartySharingSettingsReadListener) ((i0_2) this.target).e).onThirdPartySharingSettingsRead((AdjustThirdPartySharingResult) this.payload);
                break;
            case 12:
                ((OnAdidReadListener) ((i0_2) this.target).e).onAdidRead((String) this.payload);
                break;
            case 13:
                ((OnAttributionReadListener) ((i0_2) this.target).e).onAttributionRead((AdjustAttribution) this.payload);
                break;
            // Cases 14 to 17 reach the activity handler through AttributionHandler.a(...).get().
            // When that yields null, the response is dropped without any call.
            case 14:
                AttributionHandler attributionHandler = (AttributionHandler) this.target;
                IActivityHandler iActivityHandler = (IActivityHandler) AttributionHandler.a(attributionHandler).get();
                if (iActivityHandler != null) {
                    AttributionHandler.e(attributionHandler, iActivityHandler, (SessionResponseData) this.payload);
                    break;
                }
                break;
            case 15:
                AttributionHandler attributionHandler2 = (AttributionHandler) this.target;
                IActivityHandler iActivityHandler2 = (IActivityHandler) AttributionHandler.a(attributionHandler2).get();
                if (iActivityHandler2 != null) {
                    AttributionHandler.d(attributionHandler2, iActivityHandler2, (SdkClickResponseData) this.payload);
                    break;
                }
                break;
            case 16:
                AttributionHandler attributionHandler3 = (AttributionHandler) this.target;
                IActivityHandler iActivityHandler3 = (IActivityHandler) AttributionHandler.a(attributionHandler3).get();
                if (iActivityHandler3 != null) {
                    AttributionHandler.c(attributionHandler3, iActivityHandler3, (AttributionResponseData) this.payload);
                    break;
                }
                break;
            case 17:
                AttributionHandler attributionHandler4 = (AttributionHandler) this.target;
                IActivityHandler iActivityHandler4 = (IActivityHandler) AttributionHandler.a(attributionHandler4).get();
                if (iActivityHandler4 != null) {
                    ResponseData responseData = (ResponseData) this.payload;
                    // An opted-out state takes priority. Otherwise only AttributionResponseData
                    // goes on to AttributionHandler.c, and any other response type is ignored.
                    if (responseData.trackingState == TrackingState.OPTED_OUT) {
                        iActivityHandler4.gotOptOutResponse();
                    } else if (responseData instanceof AttributionResponseData) {
                        AttributionHandler.c(attributionHandler4, iActivityHandler4, (AttributionResponseData) responseData);
                    }
                    break;
                }
                break;
            case 18:
                PackageHandler.c((PackageHandler) this.target, (ActivityPackage) this.payload);
                break;
            case 19:
                // Only the response's continueIn value is passed on, not the response itself.
                PackageHandler.g((PackageHandler) this.target, ((ResponseData) this.payload).continueIn);
                break;
            // Every type above 19 lands here, so the target must be a PurchaseVerificationHandler
            // and the payload an ActivityPackage.
            default:
                PurchaseVerificationHandler.d((PurchaseVerificationHandler) this.target, (ActivityPackage) this.payload);
                break;
        }
    }
}
