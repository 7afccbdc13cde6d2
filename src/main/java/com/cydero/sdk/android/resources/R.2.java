package com.cydero.sdk.android.resources;

public final class R {

  private R() {}

  public static final class drawable {
    public static final int app_banner = 2131165263;
    public static final int app_icon = 2131165264;
    public static final int notifications_icon = 2131165341;

    private drawable() {}
  }

  public static final class string {
    public static final int app_name = 2131623970;

    private string() {}
  }

  public static final class style {
    public static final int UnityThemeSelector = 2131689762;

    private style() {}
  }

  public static final class xml {
    public static final int gochat_account_authenticator = 2131820547;

    private xml() {}
  }
}
