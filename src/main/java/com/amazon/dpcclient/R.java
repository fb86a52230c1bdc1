package com.amazon.dpcclient;

public final class R {
  public static final class attr {
  }
  public static final class string {
    public static final int settingsApp=0x7f020000;
    public static final int advertisingIdApp=0x7f020001;
    public static final int advertisingIdAppTV=0x7f020002;
    public static final int settingsAppTV=0x7f020003;
  }
}
