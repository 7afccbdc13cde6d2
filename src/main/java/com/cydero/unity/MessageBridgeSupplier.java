/*
 * Wraps one of eight static provider methods as a Supplier, selected by the kind stored at
 * construction: kinds 0 and 1 read from AndroidMessageBridge, kinds 2 to 7 from CoreMessageBridge.
 */
package com.cydero.unity;

import androidx.core.util.Supplier;

public final class MessageBridgeSupplier implements Supplier<Object> {
    public final int kind;

    public MessageBridgeSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                return AndroidMessageBridge.provideMessage();
            case 1:
                return AndroidMessageBridge.providePending();
            case 2:
                return CoreMessageBridge.provideState();
            case 3:
                return CoreMessageBridge.provideSettings();
            case 4:
                return CoreMessageBridge.provideStatus();
            case 5:
                return CoreMessageBridge.provideIdentity();
            case 6:
                return CoreMessageBridge.provideInfo();
            // Kind 7 and any out-of-range value both land here and return provideDefaults.
            default:
                return CoreMessageBridge.provideDefaults();
        }
    }
}
