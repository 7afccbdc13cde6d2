/*
 * Builds a lookup table indexed by the ordinal of each sensory-type constant, giving ten of them
 * the case numbers 1 to 10 so a switch can branch on a plain int. The table length equals the
 * number of constants, so every ordinal is a valid index. Entries that are never assigned stay 0.
 */
package unnamed;

import com.milalor.mobile.sdk.MilalorSettings;

public abstract class SensorTypeMap {
    // Ordinal lookup table used by switches over MilalorSettings.SensoryType
    public static final int[] $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType = new int[MilalorSettings.SensoryType.values().length];

    static {
        // Each assignment has its own try, so a constant missing at run time (NoSuchFieldError)
        // skips only its own entry. Example: a constant whose ordinal is 2 stores its case number
        // at index 2.
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.ACCELEROMETER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.MAGNETIC_FIELD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.GYROSCOPE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.LIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.BATTERY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.PRESSURE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.PROXIMITY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.STEP_DETECTOR.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.AMBIENT_TEMPERATURE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            // This is the last entry. A constant absent from this block keeps the value 0, which
            // matches no case number.
            $SwitchMap$com$milalor$mobile$sdk$MilalorSettings$SensoryType[MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
    }
}
