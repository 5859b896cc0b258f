package de.eldatro;

public final class BuildConfig {
  public static final String APPLICATION_ID = "de.eldatro";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String VERSION_NAME = "0.1.0";

  public static final int VERSION_CODE = 43;

  public static final String UPDATE_BASE_URL = "https://releases.apk.example";
  public static final String DEFAULT_UPDATE_CHANNEL = "dev";
  public static final String GIT_COMMIT = "774dafa";
  public static final String BUILD_TIMESTAMP = "2026-11-11T23:29:20.964331Z";
}
