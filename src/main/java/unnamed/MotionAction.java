package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The recorded touch actions and their codes in the motion rows.
 */
public enum MotionAction {
    DOWN(1), POINTER_DOWN(2), MOVE(3), POINTER_UP(4), UP(5);

    public static final Map<Integer, MotionAction> byCode = new HashMap<>();

    static {
        for (MotionAction action : values()) {
            byCode.put(action.code, action);
        }
    }

    public final int code;

    MotionAction(int code) {
        this.code = code;
    }
}
