/*
 * Immutable result of an advertising ID lookup, set once by one of two constructors and read
 * through getters. The first constructor records a Google advertising ID and its ad-tracking flag.
 * The second records only an error message, with NO_ADVERTISING_ID as the ID and tracking false.
 */
package com.cydero.unity;

public class AdvertisingIdInfo {

  public static final String NO_ADVERTISING_ID = "";

  private final String googleAdvertisingId;
  private final boolean isAdTrackingEnabled;
  private final String advertisingIdInfoError;

  public AdvertisingIdInfo(String googleAdvertisingId, boolean isAdTrackingEnabled) {
    this.googleAdvertisingId = googleAdvertisingId;
    this.isAdTrackingEnabled = isAdTrackingEnabled;
    advertisingIdInfoError = "";
  }

  public AdvertisingIdInfo(String advertisingIdInfoError) {
    this.googleAdvertisingId = NO_ADVERTISING_ID;
    this.isAdTrackingEnabled = false;
    this.advertisingIdInfoError = advertisingIdInfoError;
  }

  public String getAdvertisingIdInfoError() {
    return advertisingIdInfoError;
  }

  public String getGoogleAdvertisingId() {
    return googleAdvertisingId;
  }

  public boolean isAdTrackingEnabled() {
    return isAdTrackingEnabled;
  }
}
