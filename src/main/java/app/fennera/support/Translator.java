/*
 * Translates keys by looking them up in per-language TranslationTable files, which are loaded
 * lazily into one shared cache guarded by cacheLock. getTranslation first checks the placeholder
 * count. translateKey then runs the platform checks, looks the key up together with its #!#!#
 * context, records missing entries and, in strict mode, appends the source text. Finally,
 * LazyParam arguments are resolved and formatted into the result. A regional table such as fr-CA
 * falls back to its base-language table.
 */
package app.fennera.support;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Translator {
	private static final Object instanceLock = new Object();
	private static final Object cacheLock = new Object();
	private final GroupingMap<String, TranslationTable> translationCache;

	/**
	 * Captures the digits of a {n} placeholder in group 1.
	 */
	private static final java.util.regex.Pattern placeholderPattern = java.util.regex.Pattern.compile("\\{([0-9]+)\\}");

	private Translator() {
		this.translationCache = new GroupingMap<String, TranslationTable>();
	}

	private static void warnStaticTranslation(final Platform platform) {
		final Throwable t = new Throwable();
		final StackTraceElement[] elements = t.getStackTrace();

		for (int i = 0; i < elements.length; ++i) {
			final StackTraceElement element = elements[i];

			// <clinit> is a class's static initializer. Only the innermost such frame is checked,
			// because of the break below.
			if (element.getMethodName().equals("<clinit>")) {
				final String className = element.getClassName();

				// Each class is considered once: add returns false for a class already seen,
				// whether or not a warning was logged for it.
				if (loggedStaticClasses.add(className)) {
					if (!platform.allowsStaticTranslation(className)) {
						Logger.warn("Static translation from class " + className + " - this is a bad pattern, because it means this string will be fixed in the currently selected language. "
								+ "Translate strings at access time (i.e., tx(MY_STATIC_THING) rather than pre-tx'ing it)");
					}
				}
				break;
			}
		}
	}

	private static final Set<String> loggedStaticClasses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private static String decorateIfStrict(final String text, final String context, final String translation) {
		if (TranslationUtils.isTranslationStrict()) {
			return decorateTranslation(text, context, translation);
		}
		else {
			return translation;
		}
	}

	private static String decorateTranslation(final String text, final String context, final String translation) {
		boolean marked = false;
		String source = text;
		String target = translation;

		if (MarkedStrings.isMarked(source) && MarkedStrings.isMarked(target)) {
			marked = true;
			source = MarkedStrings.stripMarker(source);
			target = MarkedStrings.stripMarker(target);
		}

		// For example, text Save, translation Enregistrer and context {0} items, with logging on,
		// give Enregistrer [Save *Cx: [0] items].
		target = target + " [" + source;

		if (TranslationUtils.isTranslationLogging() && !StringUtils.isBlank(context)) {
			target += " *Cx: " + context.replace('{', '[').replace('}', ']');
		}

		target += "]";

		if (marked) {
			target = "<html>" + target + "</html>";
		}

		return target;
	}

	private TranslationTable getOrLoadTable(final String language) {
		String tempLanguage = language;
		if (StringUtils.isBlank(tempLanguage)) {
			tempLanguage = TranslationUtils.getLanguage();
		}

		// The lock covers the lookup, the load and the put, so only one thread loads a table at a
		// time. loadTable re-enters this method for a parent table, which Java's reentrant
		// monitors allow.
		synchronized (cacheLock) {
			TranslationTable table = translationCache.get(tempLanguage);

			if (table == null) {
				table = loadTable(tempLanguage);
				// A failed load stores null, which get cannot tell apart from an absent key, so
				// the load is tried again on the next call.
				translationCache.put(tempLanguage, table);
			}

			return table;
		}
	}

	private File getTranslationFile(final String language) {
		// The platform name is joined directly to the file name, with no separator added; without a
		// platform the file name stands alone.
		final Platform platform = Platform.getInstance();
		final String baseDirectory = (platform != null) ? platform.getName() : "";

		final String fileName = baseDirectory + TranslationTable.fileNameFor(language);

		return new File(fileName);
	}

	private String translate(final String text, final String context, final String language) {

		final TranslationTable table = getOrLoadTable(language);
		if (table != null) {
			// With context, the lookup key is text#!#!#context, so the same text can have a
			// different translation in each context.
			final String lookup = (!StringUtils.isBlank(context)) ? String.join("#!#!#", text, context) : text;
			final String translation = table.lookup(lookup);

			if (translation == null) {
				reportMissing(language, lookup);
			}

			return (translation != null) ? decorateIfStrict(text, context, translation) : text;
		}
		else {
			return text;
		}
	}

	private void reportMissing(final String language, final String lookup) {
		final Platform platform = Platform.getInstance();

		// Missing translations are tracked only when the platform is offline.
		if (platform == null || !platform.isOffline())
			return;

		String target = language;
		if (StringUtils.isBlank(target)) {
			target = TranslationUtils.getLanguage();
		}

		// TESTING and English targets are skipped. The set records each language: lookup pair
		// once, whether or not the platform is a trial, and only trial platforms log the warning.
		if (!(target.equals("TESTING") || TranslationUtils.isEnglishLanguage(target))) {
			final String key = String.join(": ", target, lookup);

			if (missingTranslations.add(key)) {
				if (platform.isTrial()) {
					Logger.warn("Missing translation: " + key);
				}
			}
		}
	}

	private static final Set<String> missingTranslations = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private TranslationTable loadTable(final String language) {
		final File translationFile = getTranslationFile(language);
		if (!translationFile.exists()) {
			Logger.logDebug("Failed to find translation file for language " + language + ": " + translationFile
					+ " check contact log is open");

			return null;
		}

		TranslationTable parent = null;
		final String languagePrefix = TranslationUtils.getLanguagePrefix(language);
		// A parent table is chained only for a non-English prefix whose file exists, so fr-CA gets
		// fr as its fallback while en-GB gets none.
		if (languagePrefix != null && TranslationUtils.isNonEnglishLanguage(languagePrefix)) {
			final File parentFile = getTranslationFile(languagePrefix);
			if (parentFile.exists()) {
				parent = getOrLoadTable(languagePrefix);
			}
		}

		final TranslationTable table = TranslationTable.open(translationFile);
		table.setFallback(parent);

		try {
			final long timeBefore = System.currentTimeMillis();
			table.read();
			final long timeElapsed = System.currentTimeMillis() - timeBefore;

			Logger.logDebug("Took " + timeElapsed + "ms to read " + translationFile);
			return table;
		}
		catch (final IOException ioe) {
			Logger.logDebug("Error reading " + translationFile);
			Logger.logException(ioe);
			return null;
		}
	}

	private static void checkTranslationConfig() {
		final Platform platform = Platform.getInstance();
		// Legacy platforms get the static-initializer check; the remaining checks apply only to
		// premium platforms.
		if (platform != null && platform.isLegacy())
			warnStaticTranslation(platform);

		if (platform == null || !platform.isPremium())
			return;

		final StringList excludePackages = new StringList();
		excludePackages.add(StringTranslator.class);
		excludePackages.add(Translator.class);
		excludePackages.addAllDistinct(platform.getExcludedClasses());

		// These classes are passed as exclusions to Logger.callerElement, whose returned frame
		// supplies the class name that is checked against the unsupported package prefixes.
		final StackTraceElement element = Logger.callerElement(excludePackages);
		final String className = element.getClassName();

		final ArrayList<String> unsupportedPackages = platform.getUnsupportedPackages();

		for (int i = 0; i < unsupportedPackages.size(); i++) {
			// The warnings repeat once for each unsupported prefix that the caller's class name
			// starts with.
			if (className.startsWith(unsupportedPackages.get(i))) {
				Logger.logDebug("To translate in Android, add to strings.xml and then call PxAndroidUtils.getString().");
				Logger.warn("Trying to translate from an unsupported package.");
			}
		}
	}

	private static Translator instance = null;

	static Translator getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new Translator();
			}
		}
		return instance;
	}

	private static String translateKey(final String key, final String context, final String language) {
		checkTranslationConfig();

		String translation = key;

		// Blank keys and English languages skip the lookup. A blank language defers to the current
		// locale.
		if (!StringUtils.isBlank(key) && TranslationUtils.isNonEnglishLanguage(language)) {
			translation = getInstance().translate(key, context, language);
		}

		// When translation is active and the result still equals the key, it is tagged as z[...]
		// and may be decorated; this also happens to English keys.
		if (TranslationUtils.isUntranslated(key, translation)) {
			translation = TranslationUtils.tagTranslation(key, language);

			translation = decorateIfStrict(key, context, translation);
		}

		return translation;
	}

	static String getTranslation(final String key, final String context, final Object[] params, final String language) {
		checkParamCount(key, params);

		String result = translateKey(key, context, language);

		// Without params no formatting runs, so placeholders in the result stay as written.
		if (params != null) {
			unwrapParams(params);
			result = MessageFormatUtils.format(result, params);
		}

		return result;
	}

	private static void unwrapParams(final Object[] params) {
		for (int i = 0; i < params.length; ++i) {
			final Object param = params[i];
			if (param instanceof LazyParam) {
				// Resolves lazy values in the caller's own array, replacing each LazyParam with
				// its result.
				params[i] = ((LazyParam) param).get();
			}
		}
	}

	private static void checkParamCount(final String key, final Object[] params) {
		int countPassedIn = 0;
		int countInTranslation = 0;

		final boolean noPlaceholders = StringUtils.isBlank(key) || key.indexOf('{') <= -1;

		if (!noPlaceholders) {
			java.util.regex.Matcher matcher = placeholderPattern.matcher(key);

			while (matcher.find()) {
				// The expected count is the highest index plus one, so Hi {0} and {2} expects 3
				// params even though {1} is absent. A number too large for an int makes parseInt
				// throw NumberFormatException.
				countInTranslation = Math.max(Integer.parseInt(matcher.group(1)) + 1, countInTranslation);
			}
		}

		if (params != null)
			countPassedIn = params.length;

		if (countInTranslation != countPassedIn)
			Logger.warn("Incorrect number of paramaters passed in for translation. Parameters in string = " + countInTranslation
					+ ". Parameters provided = " + countPassedIn);
	}
}
