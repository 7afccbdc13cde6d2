/*
 * Snapshots the Build.VERSION fields into final fields at construction, reading each one in its
 * own try so that a failure leaves only that value at its default of null or 0, and logs it
 * through LOG. toString lists them in key=value form.
 */
package unnamed;

import android.os.Build;

public final class VersionInfo {
    /**
     * Being static, it is skipped by JsonWriter's reflection and is never serialized with the
     * other fields; transient adds nothing to a static field.
     */
    public final static transient SdkLogger LOG = new SdkLogger("MilalorVersion");
    public final String baseOs;
    public final String codename;
    public final String incremental;
    public final String release;
    public final String securityPatch;
    public final int previewSdkInt;
    public final int sdkInt;

    public VersionInfo() {
        String baseOs = null;
        String codename = null;
        String incremental = null;
        String release = null;
        String securityPatch = null;
        int previewSdkInt = 0;
        // Locals hold the values because a final field may be assigned only once, which a try
        // block that may fail cannot guarantee.
        int sdkInt = 0;
        try {
            sdkInt = Build.VERSION.SDK_INT;
        } catch (Exception ex) {
            VersionInfo.LOG.errorWithThrowable("Version", ex);
        }
        try {
            release = Build.VERSION.RELEASE;
        } catch (Exception ex) {
            VersionInfo.LOG.errorWithThrowable("Version", ex);
        }
        try {
            codename = Build.VERSION.CODENAME;
        } catch (Exception ex) {
            VersionInfo.LOG.errorWithThrowable("Version", ex);
        }
        try {
            incremental = Build.VERSION.INCREMENTAL;
        } catch (Exception ex) {
            VersionInfo.LOG.errorWithThrowable("Version", ex);
        }
        try {
            baseOs = Build.VERSION.BASE_OS;
        } catch (Exception ex) {
            VersionInfo.LOG.errorWithThrowable("Version", ex);
        }
        try {
            previewSdkInt = Build.VERSION.PREVIEW_SDK_INT;
        } catch (Exception ex) {
            VersionInfo.LOG.errorWithThrowable("Version", ex);
        }
        try {
            securityPatch = Build.VERSION.SECURITY_PATCH;
        } catch (Exception ex) {
            VersionInfo.LOG.errorWithThrowable("Version", ex);
        }
        // Each final field is assigned once here, after every read has either succeeded or kept
        // its default.
        this.sdkInt = sdkInt;
        this.release = release;
        this.codename = codename;
        this.incremental = incremental;
        this.baseOs = baseOs;
        this.previewSdkInt = previewSdkInt;
        this.securityPatch = securityPatch;
    }

    @Override
    public final String toString() {
        return "MilalorVersion{" +
                "base_os='" + baseOs + '\'' +
                ", codename='" + codename + '\'' +
                ", incremental='" + incremental + '\'' +
                ", release='" + release + '\'' +
                ", security_patch='" + securityPatch + '\'' +
                ", preview_sdk_int=" + previewSdkInt +
                ", sdk_int=" + sdkInt +
                '}';
    }
}
