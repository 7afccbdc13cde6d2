/*
 * Routes a value to one of six static CoreMessageBridge apply methods, picked by the kind given at
 * construction. The value is cast to the type that method takes, so a mismatched value throws
 * ClassCastException.
 */
package com.cydero.unity;

public final class CoreMessageConsumer implements androidx.core.util.Consumer<Object> {
    public final int kind;

    public CoreMessageConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                CoreMessageBridge.applyText((String) value);
                return;
            case 1:
                CoreMessageBridge.applyMessage((String) value);
                return;
            case 2:
                CoreMessageBridge.applyFlag((Boolean) value);
                return;
            case 3:
                CoreMessageBridge.applyNumber((Integer) value);
                return;
            case 4:
                CoreMessageBridge.applyValue((String) value);
                return;
            // Any kind outside 0 to 4, including negatives, falls through to applyName.
            default:
                CoreMessageBridge.applyName((String) value);
                return;
        }
    }
}
