package com.cydero.unity;

public final class AndroidMessageConsumer implements e0.a_2 {
    public final int kind;
    public final AndroidMessageBridge bridge;

    public AndroidMessageConsumer(AndroidMessageBridge bridge, int i) {
        kind = i;
        this.bridge = bridge;
    }

    @Override
    public final void accept(Object obj) {
        // Kind 0 expects an AndroidMessage and every other kind expects a PersistedAndroidMessage,
        // or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                AndroidMessageBridge.handleMessage(bridge, (AndroidMessage) obj);
                return;
            default:
                AndroidMessageBridge.handlePersistedMessage(bridge, (PersistedAndroidMessage) obj);
                return;
        }
    }
}
