package it.talnolia.mobile.n21;

public final class BuildConfig {
    public static final String APPLICATION_ID = "it.talnolia.mobile.n21";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 109;
    public static final String VERSION_NAME = "2.1.5";
}
