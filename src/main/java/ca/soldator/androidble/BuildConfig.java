package ca.soldator.androidble;

/**
 * Build settings of the library: a debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
