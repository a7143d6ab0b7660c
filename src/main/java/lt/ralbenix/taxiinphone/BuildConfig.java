package lt.ralbenix.taxiinphone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
