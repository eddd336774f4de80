// Stand-in for the one-click number-auth SDK: the login page's look.
package com.mobile.auth.gatewayauth;

public final class AuthUIConfig {
  public final String navText;
  public final String logBtnText;
  public final String switchAccText;

  private AuthUIConfig(Builder builder) {
    navText = builder.navText;
    logBtnText = builder.logBtnText;
    switchAccText = builder.switchAccText;
  }

  public static final class Builder {
    private String navText;
    private String logBtnText;
    private String switchAccText;

    public Builder setNavText(String value) { navText = value; return this; }
    public Builder setLogBtnText(String value) { logBtnText = value; return this; }
    public Builder setSwitchAccText(String value) { switchAccText = value; return this; }
    public AuthUIConfig create() { return new AuthUIConfig(this); }
  }
}
