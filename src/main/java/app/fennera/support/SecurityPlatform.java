package app.fennera.support;

/**
 * The app's Platform. The app translates through its string resources, so the file-based
 * translation stays off.
 */
public class SecurityPlatform extends Platform {

    @Override
    public String getName() {
        return "fennera";
    }

    @Override
    public boolean isTranslationLogging() {
        return false;
    }

    @Override
    public boolean isTranslationActive() {
        return false;
    }

    @Override
    public boolean isTranslationStrict() {
        return false;
    }
}
