/*
 * Copies an InputDevice's name, id, source flags, keyboard type, vendor, product and controller
 * number, and whether it is external or virtual, into final fields at construction. Later reads
 * never go back to the device.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.InputDevice;

public final class InputDeviceSnapshot {
    public final int deviceId;
    public final String deviceName;
    public final int sources;
    public final int keyboardType;
    public final Boolean external;
    public final Boolean virtual;
    public final int vendorId;
    public final int productId;
    public final int controllerNumber;

    /**
     * Instantiates a new Input device model.
     *
     * @param mDeviceId the device id
     * @param device the device
     */
    @SuppressLint("NewApi")
    public InputDeviceSnapshot(int mDeviceId, InputDevice device) {
        this.deviceId = mDeviceId;
        deviceName = device.getName();
        // The device's source bit mask goes through Converters.toCode before it is stored.
        sources = Converters.toCode(device.getSources());
        keyboardType = device.getKeyboardType();
        // Stays null if the isExternal call throws anything, so a null value means unknown rather
        // than false.
        Boolean externalValue = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                externalValue = device.isExternal();
            } else {
                // Hidden API before Q, looked up by reflection
                externalValue = (Boolean) InputDevice.class.getMethod("isExternal").invoke(device);
            }
        } catch (Exception ignored) {
        }
        external = externalValue;
        virtual = device.isVirtual();
        vendorId = device.getVendorId();
        productId = device.getProductId();
        controllerNumber = device.getControllerNumber();
    }
}
