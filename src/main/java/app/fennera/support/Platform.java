package app.fennera.support;

/**
 * Optional capabilities default to off or empty. Subclasses override only what they support.
 */
public abstract class Platform {

    /**
     * Process-wide instance. getInstance returns null until setInstance is called.
     */
    private static Platform instance;

    public abstract String getName();

    public boolean isPremium() {
        return false;
    }

    public boolean isTrial() {
        return false;
    }

    public boolean isLegacy() {
        return false;
    }

    public abstract boolean isEnabled();

    public boolean isOffline() {
        return false;
    }

    public abstract boolean isSupported();

    public abstract boolean isConnected();

    public boolean hasFeature(final String featureId) {
        return false;
    }

    /**
     * Each call returns a new, empty list.
     */
    public StringList<String> getStringList() {
        return new StringList<>();
    }

    public StringList<Class> getClassList() {
        return new StringList<>();
    }

    public static Platform getInstance() {
        return instance;
    }

    public static void setInstance(Platform inst) {
        Platform.instance = inst;
    }

}
