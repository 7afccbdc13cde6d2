/*
 * Keeps a map from input device id to an InputDeviceSnapshot of that device, filled once from the
 * InputManager at construction and refreshed by the InputDeviceListener callbacks. Added and
 * changed events build a fresh snapshot and replace the map entry, while removal only logs. Device
 * lookups run inside try blocks, so their exceptions go to logger instead of out of the listener.
 * With a null manager the map stays empty and the add and change callbacks do nothing.
 */
package unnamed;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.milalor.mobile.sdk.MilalorSettings;

import java.util.HashMap;
import java.util.Locale;

public final class InputDeviceTracker implements InputManager.InputDeviceListener {
   public final SdkLogger logger;
   /**
    * Keys are boxed int device ids; values are InputDeviceSnapshot.
    */
   public final HashMap devices;
   public final InputManager inputManager;

   public InputDeviceTracker(InputManager inputManager) {
      Locale locale = LogConfig.locale;
      this.logger = new SdkLogger("InputDevicesManager");
      this.devices = new HashMap();
      this.inputManager = inputManager;
      if (inputManager != null) {
         try {
            for (int deviceId : inputManager.getInputDeviceIds()) {
               // This per-device try means a failure for one id skips only that device, while the
               // outer catch covers getInputDeviceIds itself.
               try {
                  InputDevice device = this.inputManager.getInputDevice(deviceId);
                  // Ids that no longer resolve to a device are left out.
                  if (device != null) {
                     this.devices.put(deviceId, new InputDeviceSnapshot(deviceId, device));
                  }
               } catch (Exception e) {
                  this.logger.errorWithThrowable("InputDevicesManager-inner", e);
               }
            }
         } catch (Exception e) {
            this.logger.errorWithThrowable("InputDevicesManager", e);
         }
      }

   }

   public final InputDeviceSnapshot getDevice(int deviceId) {
      try {
         // Unknown ids give null.
         return (InputDeviceSnapshot)this.devices.get(deviceId);
      } catch (Exception e) {
         this.logger.errorWithThrowable("getInputDevice", e);
         return null;
      }
   }

   @Override
   public final void onInputDeviceAdded(int deviceId) {
      InputManager manager = this.inputManager;
      if (manager != null) {
         try {
            InputDeviceSnapshot snapshot = new InputDeviceSnapshot(deviceId, manager.getInputDevice(deviceId));
            // put replaces any older snapshot for the same id.
            this.devices.put(deviceId, snapshot);
            this.logger.verbose("onInputDeviceAdded", "DeviceId %s by the name '%s' - Added", new Object[]{deviceId, snapshot.deviceName});
         } catch (Exception e) {
            this.logger.errorWithThrowable("onInputDeviceAdded", e);
         }

      }
   }

   @Override
   public final void onInputDeviceChanged(int deviceId) {
      InputManager manager = this.inputManager;
      if (manager != null) {
         try {
            InputDeviceSnapshot snapshot = new InputDeviceSnapshot(deviceId, manager.getInputDevice(deviceId));
            this.devices.put(deviceId, snapshot);
            this.logger.verbose("onInputDeviceChanged", "DeviceId %s by the name '%s' - Changed", new Object[]{deviceId, snapshot.deviceName});
         } catch (Exception e) {
            this.logger.errorWithThrowable("onInputDeviceChanged", e);
         }

      }
   }

   @Override
   public final void onInputDeviceRemoved(int deviceId) {
      try {
         MilalorSettings.LogLevel level = MilalorSettings.LogLevel.VERBOSE;
         Locale locale = LogConfig.locale;
         // The lookup and message are built only when verbose logging is enabled.
         if (LogConfig.isLoggable(level.priority)) {
            // The entry is not removed from the map, so getDevice still returns the last snapshot
            // for this id.
            InputDeviceSnapshot snapshot = this.getDevice(deviceId);
            if (snapshot == null) {
               this.logger.verbose("onInputDeviceRemoved", "DeviceId %s - Removed", new Object[]{deviceId});
            } else {
               this.logger.verbose("onInputDeviceRemoved", "DeviceId %s by the name '%s' - Removed", new Object[]{deviceId, snapshot.deviceName});
            }
         }

      } catch (Exception e) {
         this.logger.errorWithThrowable("onInputDeviceRemoved", e);
      }
   }
}
