package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aistudio.lawyerapp.vkl";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1794954213;
  public static final String VERSION_NAME = "1.2.96";
  public static final String BALE_BOT_TOKEN = "YOUR_BALE_BOT_TOKEN_HERE";
  public static final String BALE_PROVIDER_TOKEN = "YOUR_BALE_PROVIDER_TOKEN_HERE";
  public static final String GOOGLE_SHEETS_WEBAPP_URL = "YOUR_GOOGLE_SHEETS_WEBAPP_URL_HERE";
  public static final boolean CHAT_GEMINI_ENABLED = true;
  public static final java.util.List<String> GEMINI_API_KEYS_LIST = java.util.Collections.emptyList();
}
