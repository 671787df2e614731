package pl.solnelix.gonetdroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
