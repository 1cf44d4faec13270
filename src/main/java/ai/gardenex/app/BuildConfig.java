package ai.gardenex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.gardenex.app";
    public static final String BUILD_TYPE = "release";
    public static final String API_BASE = "https://api.service.example";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.2.5";
}
