/*
 * Holds string constants that serve as error codes and Bundle keys, and builds the Bundle that
 * reports a failure. Each constant's value, not its Java name, is the string written into a
 * Bundle, so changing a value changes what any reader must match.
 */
package com.cydero.tophat.ogopogo;

import android.os.Bundle;

class InternalContract {
  /**
   * Error codes that errorBundle stores under "error"; callers pass one of these so that readers
   * can compare against a fixed string.
   */
  public static final String COMPANION_APP_NOT_INSTALLED_ERROR = "CompanionAppNotInstalled";
  public static final String CANNOT_FIND_TRANSPORT_ERROR = "CannotFindTransport";
  public static final String INVALID_STATE_ERROR = "InvalidState";
  public static final String RETRYABLE_MESSENGER_TRANSPORT_ERROR = "RetryableMessengerTransport";
  public static final String USER_LOCKED_ERROR = "UserLocked";

  /**
   * Device-info keys share the "deviceInfo_" prefix, for example RESPONSE_DEVICE_INFO_IS_PROFILE
   * maps to "deviceInfo_isProfile".
   */
  public static final String RESPONSE_DEVICE_INFO_SUPPORTS_MULTIPLE_USERS =
      "deviceInfo_supportsMultipleUsers";
  public static final String RESPONSE_DEVICE_INFO_IS_MANAGED_PROFILE =
      "deviceInfo_isManagedProfile";
  public static final String RESPONSE_DEVICE_INFO_IS_PROFILE = "deviceInfo_isProfile";
  public static final String RESPONSE_DEVICE_INFO_USER_COUNT = "deviceInfo_userCount";

  /**
   * Package keys use a "package" prefix with camel case rather than an underscore, unlike the
   * device-info group.
   */
  public static final String RESPONSE_PACKAGE_VERSION_CODE = "packageVersionCode";
  public static final String RESPONSE_PACKAGE_VERSION_NAME = "packageVersionName";
  public static final String RESPONSE_PACKAGE_ENABLED_SETTING = "packageEnabledSetting";
  public static final String RESPONSE_PACKAGE_APPLICATION_ENABLED = "packageApplicationEnabled";
  public static final String RESPONSE_PACKAGE_SUSPENDED = "packageSuspended";
  public static final String RESPONSE_PACKAGE_STOPPED = "packageStopped";
  public static final String RESPONSE_PACKAGE_PROBE_ERROR = "packageProbeError";

  /**
   * Messenger-service keys all begin with "messengerService", so one group can be told apart from
   * another by prefix.
   */
  public static final String RESPONSE_MESSENGER_SERVICE_FOUND = "messengerServiceFound";
  public static final String RESPONSE_MESSENGER_SERVICE_FOUND_WHEN_DISABLED =
      "messengerServiceFoundWhenDisabled";
  public static final String RESPONSE_MESSENGER_SERVICE_COMPONENT = "messengerServiceComponent";
  public static final String RESPONSE_MESSENGER_SERVICE_COMPONENT_ENABLED_SETTING =
      "messengerServiceComponentEnabledSetting";
  public static final String RESPONSE_MESSENGER_SERVICE_ENABLED = "messengerServiceEnabled";
  public static final String RESPONSE_MESSENGER_SERVICE_EXPORTED = "messengerServiceExported";
  public static final String RESPONSE_MESSENGER_SERVICE_BIND_SUCCEEDED =
      "messengerServiceBindSucceeded";
  public static final String RESPONSE_MESSENGER_SERVICE_CONNECTED = "messengerServiceConnected";
  public static final String RESPONSE_MESSENGER_SERVICE_NULL_BINDING =
      "messengerServiceNullBinding";
  public static final String RESPONSE_MESSENGER_SERVICE_DISCONNECTED =
      "messengerServiceDisconnected";
  public static final String RESPONSE_MESSENGER_SERVICE_BINDING_DIED =
      "messengerServiceBindingDied";
  /**
   * This is the only key here whose name carries a unit, milliseconds.
   */
  public static final String RESPONSE_MESSENGER_SERVICE_TIMEOUT_MS = "messengerServiceTimeoutMs";
  public static final String RESPONSE_MESSENGER_SERVICE_MESSENGER_ERROR =
      "messengerServiceMessengerError";
  public static final String RESPONSE_MESSENGER_SERVICE_PROBE_ERROR = "messengerServiceProbeError";

  /**
   * Content-provider keys follow the same pattern, beginning with "contentProvider".
   */
  public static final String RESPONSE_CONTENT_PROVIDER_AUTHORITIES_DISABLED =
      "contentProviderAuthoritiesDisabled";
  public static final String RESPONSE_CONTENT_PROVIDER_AUTHORITIES_ENABLED =
      "contentProviderAuthoritiesEnabled";
  public static final String RESPONSE_CONTENT_PROVIDER_FOUND = "contentProviderFound";
  public static final String RESPONSE_CONTENT_PROVIDER_FOUND_WHEN_DISABLED =
      "contentProviderFoundWhenDisabled";
  public static final String RESPONSE_CONTENT_PROVIDER_COMPONENT_ENABLED_SETTING =
      "contentProviderComponentEnabledSetting";
  public static final String RESPONSE_CONTENT_PROVIDER_ENABLED = "contentProviderEnabled";
  public static final String RESPONSE_CONTENT_PROVIDER_CLIENT_ACQUIRE_SUCCEEDED =
      "contentProviderClientAcquireSucceeded";
  public static final String RESPONSE_CONTENT_PROVIDER_PROBE_ERROR = "contentProviderProbeError";

  /**
   * The constructor is public even though every member is static.
   */
  public InternalContract() {}

  /**
   * Always sets success to false and stores both strings as given, null included, because
   * Bundle.putString accepts null. For example, errorBundle(USER_LOCKED_ERROR, "x") yields
   * success=false, error="UserLocked" and errorMessage="x".
   */
  public static Bundle errorBundle(String error, String errorMessage) {
    final Bundle errorBundle = new Bundle();
    errorBundle.putBoolean("success", false);
    errorBundle.putString("error", error);
    errorBundle.putString("errorMessage", errorMessage);
    return errorBundle;
  }
}
