package app.fennera.support;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Compatibility class providing ICU (International Components for Unicode) method calls via reflection.
 */
public final class IcuCompat
{
    private static Method addLikelySubtagsMethod;
    private static Method getScriptMethod;

    /**
     * Populate the internal (reflected) methods.
     */
    static
    {
        // From Lollipop onwards the Locale-typed addLikelySubtags is used. If it is missing, class
        // initialisation fails instead of falling back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                Class<?> cls = Class.forName("libcore.icu.ICU");
                addLikelySubtagsMethod = cls.getMethod("addLikelySubtags", Locale.class);
            }

            catch (Exception e)
            {
                // It does not exist, there is nothing we could do here, just throw
                // an exception.
                throw new IllegalStateException(e);
            }
        }

        else
        {
            try
            {
                Class<?> cls = Class.forName("libcore.icu.ICU");
                if (cls != null)
                {
                    // Before Lollipop both String-typed methods are looked up. Any failure leaves
                    // both null, and the callers then fall back.
                    getScriptMethod = cls.getMethod("getScript", new Class[] { String.class });
                    addLikelySubtagsMethod = cls.getMethod("addLikelySubtags", new Class[] { String.class });
                }
            }

            catch (Exception e)
            {
                getScriptMethod = null;
                addLikelySubtagsMethod = null;

                Log.w("ICUCompat", e);
            }
        }
    }

    /**
     * Add likely sub tags.
     * @param locale Locale to be sub tagged.
     */
    private static String addLikelySubtags(Locale locale)
    {
        // ICU takes the string form of the locale here, for example "en_GB".
        String localeString = locale.toString();

        try
        {
            if (addLikelySubtagsMethod != null)
            {
                return (String) addLikelySubtagsMethod.invoke(null, new Object[] { localeString });
            }
        }

        catch (IllegalAccessException e)
        {
            Log.w("ICUCompat", e);
        }

        catch (InvocationTargetException e)
        {
            Log.w("ICUCompat", e);
        }

        // This is reached when the method is missing or the call fails, and the input string is
        // returned unchanged.
        return localeString;
    }

    /**
     * Get script from string.
     *
     * @param locale String representing locale to get the script for.
     * @return Script name from input.
     */
    private static String getScriptFromString(String locale)
    {
        try
        {
            if (getScriptMethod != null)
            {
                return (String) getScriptMethod.invoke(null, locale);
            }
        }

        catch (IllegalAccessException e)
        {
            Log.w("ICUCompat", e);
        }

        catch (InvocationTargetException e)
        {
            Log.w("ICUCompat", e);
        }

        // Null means the script method is unavailable or its call failed.
        return null;
    }

    /**
     * Get the script for the passed locale.
     *
     * @param loc Locale to get the script for.
     * @return Script name.
     */
    public static String getScript(Locale loc)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                // On Lollipop and later the Locale overload is used, so this branch never touches
                // the String-based helpers.
                Locale newLocal = (Locale) addLikelySubtagsMethod.invoke(null, new Object[]{ loc });
                return newLocal.getScript();

            }

            catch (InvocationTargetException e)
            {
                Log.w("ICUCompat", e);
            }

            catch (IllegalAccessException e)
            {
                Log.w("ICUCompat", e);
            }

            // If the call fails, the script comes from the locale as given, without likely subtags
            // added.
            return loc.getScript();
        }

        else
        {
            // Before Lollipop, null is returned when the script method is unavailable or its call
            // fails.
            String newLocale = addLikelySubtags(loc);
            if (newLocale != null)
            {
                return getScriptFromString(newLocale);
            }
        }

        return null;
    }
}
