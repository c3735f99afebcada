package solrivia.gmail.com.transportesmallorca;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
