package tv.velrevel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
