package unnamed;

import android.content.Context;
import android.provider.Settings;

/**
 * Información de seguridad del dispositivo del usuario.
 */
public final class DeviceSecurity {

    public static final transient SdkLogger LOG = new SdkLogger("MilalorSecurity");

    //region MilalorSecurity de Seguridad del dispositivo
    /**
     * Identificar el ID del dispositivo Android.
     */
    public final String androidId;

    /**
     * Estado del bluetooth.
     */
    public final String bluetoothOn;

    /**
     * Estado de rootedness del dispositivo.
     */
    public boolean rooted;
    //endregion

    /**
     * @param applicationContext Contexto de la aplicación.
     */
    public DeviceSecurity(Context applicationContext) {
        // Each lookup is guarded separately, so a failure leaves only that field null and the
        // other lookup still runs. The temp variable lets each final field be assigned exactly
        // once.
        String temp = null;
        try {
            temp = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LOG.error("Security", e);
        }
        androidId = temp;

        temp = null;
        try {
            // Settings.Global.BLUETOOTH_ON is read as a string and stays null when the lookup
            // fails.
            temp = Settings.Global.getString(applicationContext.getContentResolver(), Settings.Global.BLUETOOTH_ON);
        } catch (Exception e) {
            LOG.error("Security", e);
        }
        // This constructor never sets rooted, so it starts false.
        bluetoothOn = temp;
    }

    @Override
    public final String toString() {
        return "MilalorSecurity{"
                + "android_id='" + androidId + '\''
                + ", bluetooth_on='" + bluetoothOn + '\''
                + ", rooted='" + rooted + '\''
                + '}';
    }

}
