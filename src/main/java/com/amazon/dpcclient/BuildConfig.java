package com.amazon.dpcclient;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String VERSION_NAME = "1.0.15.0-prod_1003810";
  public static final int VERSION_CODE = 1003810;
  public static final String DPC_ENDPOINT = "https://dps-proxy.example/";
  public static final String APPLICATION_ID = "com.amazon.dpcclient";

  public static final boolean IS_ALPHA_ENVIRONMENT = FLAVOR.contains("alpha");
  public static final boolean IS_BETA_ENVIRONMENT = FLAVOR.contains("beta");
  public static final boolean IS_GAMMA_ENVIRONMENT = FLAVOR.contains("gamma");
  public static final boolean IS_PROD_ENVIRONMENT = FLAVOR.contains("prod");
  public static final String STAGE = IS_ALPHA_ENVIRONMENT ? "alpha" : IS_BETA_ENVIRONMENT ? "beta" : IS_GAMMA_ENVIRONMENT ? "gamma" : IS_PROD_ENVIRONMENT ? "prod" : "prod";
}
