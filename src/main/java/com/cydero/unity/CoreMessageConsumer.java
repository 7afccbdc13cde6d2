package com.cydero.unity;

public final class CoreMessageConsumer implements androidx.core.util.Consumer<Object> {
    public final int kind;

    public CoreMessageConsumer(int i) {
        kind = i;
    }

    @Override
    public final void accept(Object obj) {
        // Each kind fixes the argument type: Boolean for 2, Integer for 3, String otherwise. Any
        // kind below 0 or above 4 goes to applyName.
        switch (kind) {
            case 0:
                CoreMessageBridge.applyText((String) obj);
                return;
            case 1:
                CoreMessageBridge.applyMessage((String) obj);
                return;
            case 2:
                CoreMessageBridge.applyFlag((Boolean) obj);
                return;
            case 3:
                CoreMessageBridge.applyNumber((Integer) obj);
                return;
            case 4:
                CoreMessageBridge.applyValue((String) obj);
                return;
            default:
                CoreMessageBridge.applyName((String) obj);
                return;
        }
    }
}
