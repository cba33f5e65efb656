package jp.elbeza.p2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.elbeza.p2";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 263;
    public static final String VERSION_NAME = "1.76.1";
}
