/*
 * Process-wide holder for the active platform variant: setInstance stores one subclass and
 * getInstance returns it, which is null until set. Subclasses must supply the name and the three
 * translation flags. The other feature checks default to false, and the package and class lists
 * default to a fresh empty StringList on each call.
 */
package app.fennera.support;

public abstract class Platform {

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

    public abstract boolean isTranslationLogging();

    public boolean isOffline() {
        return false;
    }

    public abstract boolean isTranslationActive();

    public abstract boolean isTranslationStrict();

    public boolean allowsStaticTranslation(final String className) {
        return false;
    }

    public StringList<String> getUnsupportedPackages() {
        return new StringList<>();
    }

    public StringList<Class> getExcludedClasses() {
        return new StringList<>();
    }

    public static Platform getInstance() {
        return instance;
    }

    public static void setInstance(Platform inst) {
        Platform.instance = inst;
    }

}
