package com.eltanix.pricesmart;

/**
 * Build-time configuration constants.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.eltanix.pricesmart";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    public static final String APP_LABEL = "PriceSmart";

    /** Name of the SharedPreferences file. */
    public static final String PREFS_NAME = "pricesmart_prefs";

    /** Suffix for the user-agent string. */
    public static final String USER_AGENT_SUFFIX = "PRICESMARTAPP/1.0";

    /** Allowed host. */
    public static final String ALLOWED_HOST = "portal.example";

    /** Authority of the FileProvider. */
    public static final String FILE_PROVIDER_AUTHORITY =
            "com.eltanix.pricesmart.fileprovider";

    /** Web panel entry point. */
    public static final String HOME_URL =
            "https://portal.example/login.php";

    /** Base URL of the server, ending in `/`. */
    public static final String BASE_URL =
            "https://portal.example/";

    /** Endpoint for GPS registration. */
    public static final String GPS_ENDPOINT =
            "https://portal.example/conductor/registrar_gps.php";

    /** Endpoint for the FCM token. */
    public static final String FCM_TOKEN_ENDPOINT =
            "https://portal.example/conductor/save_fcm_token.php";
}
