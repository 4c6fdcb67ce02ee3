package com.melvalia.voice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melvalia.voice";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.0";
  public static final Boolean U_testads = false;
  public static final String U_BANNER = "funnyvoice_banner";
  public static final String U_INTER = "Funnyvoice_inter";
  public static final String U_REWARD = "rewardedVideo";
  public static final String U_GameID = "YOUR_UNITY_GAME_ID";
  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final String REWARD = "ca-app-pub-0000000000000000/0000000000";
  public static final String BANNER = "ca-app-pub-0000000000000000/0000000000";
  public static final String NATIVE = "ca-app-pub-0000000000000000/0000000000";
  public static final String INTERTITIAL = "ca-app-pub-0000000000000000/0000000000";
}
