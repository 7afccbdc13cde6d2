/*
 * Adapts one of two AndroidMessageBridge dispatch methods to a Consumer, chosen by the kind fixed
 * at construction; the message passed in must match that method's type or the cast throws.
 */
package com.cydero.unity;

public final class AndroidMessageConsumer implements androidx.core.util.Consumer<Object> {
    public final int kind;
    public final AndroidMessageBridge bridge;

    public AndroidMessageConsumer(AndroidMessageBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void accept(Object message) {
        switch (kind) {
            case 0:
                bridge.dispatchAndroidMessage((AndroidMessage) message);
                return;
            // Every kind other than 0, not just 1, takes this branch.
            default:
                bridge.dispatchPersistedAndroidMessage((PersistedAndroidMessage) message);
                return;
        }
    }
}
