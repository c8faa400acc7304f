/*
 * Formats text for display inside a context of known direction by adding Unicode directional marks
 * and embeddings. wrapWith asks a heuristic whether the text is right-to-left and wraps the text
 * in an embedding when that differs from the context. With isolation on, it also adds marks chosen
 * by getMarkBefore and getMarkAfter. Those marks also weigh the direction the text starts and ends
 * with, which the nested DirectionEstimator finds by scanning characters and tracking explicit
 * embedding levels. Formatters are immutable, and the Builder returns a shared LTR or RTL instance
 * when its settings equal the defaults.
 */
package app.fennera.support;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * This class contains utility functions which provide support for
 * formatting text in bidirectional Unicode locales.
 */
public final class BidiFormatter {
	private final boolean isRtl;
	private final int flags;
	private final CharSequenceFilter heuristic;
	
	static final CharSequenceFilter defaultHeuristic = BidiConstants.DEFAULT_HEURISTIC;
	
	/**
	 * Unicode LEFT-TO-RIGHT MARK (U+200E) and, below it, RIGHT-TO-LEFT MARK (U+200F): invisible
	 * characters with a strong direction.
	 */
	private static final String ltrMark = Character.toString((char) 0x200E);
	private static final String rtlMark = Character.toString((char) 0x200F);

	public static final class Builder {
		
		private boolean isRtl;
		private int flags;
		private CharSequenceFilter heuristic;

		/**
		 * Initialized to the default locale's text direction and with the
		 * default flags.
		 */
		public Builder() {
			// Direction comes from the default locale's layout direction, as decided by
			// isRtlLocale.
			initialize(isRtlLocale(Locale.getDefault()));
		}

		private static BidiFormatter defaultForRtl(boolean isRtl) {
			return isRtl ? BidiFormatter.RTL : BidiFormatter.LTR;
		}

		private void initialize(boolean isRtlContext) {
			this.isRtl = isRtlContext;
			this.heuristic = defaultHeuristic;
			// Flag value 2 sets the bit that isStereoReset tests, so the leading mark in wrapWith
			// is enabled by default.
			this.flags = 2;
		}

		public BidiFormatter build() {
			// Default settings reuse the shared LTR or RTL instance instead of allocating a new
			// one, so getDefault returns whichever matches the locale.
			if (
					(this.flags == 2)
					&& (this.heuristic == defaultHeuristic)
					) {
				return defaultForRtl(this.isRtl);
			}
			return new BidiFormatter(this.isRtl, this.flags, this.heuristic);
		}
	}

	BidiFormatter(boolean isRtl, int flags, CharSequenceFilter heuristic) {
		this.isRtl = isRtl;
		this.flags = flags;
		this.heuristic = heuristic;
	}

	static final BidiFormatter LTR = new BidiFormatter(false, 2, defaultHeuristic);
	static final BidiFormatter RTL = new BidiFormatter(true,  2, defaultHeuristic);

	/**
	 * Walks a CharSequence one code point at a time, keeping its cursor in index and the last char
	 * read in lastChar. estimateEntry and estimateExit each reset index before scanning.
	 */
	private static class DirectionEstimator {
		private final CharSequence text;

		private final boolean isHtml;

		private final int length;

		private int index;

		private char lastChar;

		/**
		 * Directionality cache for chars below U+0700 (1792 entries), filled once at class load.
		 * getDirectionality falls back to Character for higher chars.
		 */
		private static final byte[] directionalityTable = new byte[1792];
		static {
			for (int i = 0; i < directionalityTable.length; i++)
				directionalityTable[i] = Character.getDirectionality((char) i);
		}

		private static byte getDirectionality(char c) {
			return c < '\u0700' ? directionalityTable[c] : Character.getDirectionality(c);
		}

		DirectionEstimator(CharSequence text, boolean isHtml) {
			this.text = text;
			this.isHtml = isHtml;
			this.length = text.length();
		}

		/**
		 * Called just after a ';' has been read. It scans back for '&': if found, index stays at
		 * the '&' and the whole entity counts as whitespace. If another ';' or the start of the
		 * text comes first, index is restored and the ';' counts as a plain neutral.
		 */
		private byte skipEntityBackward() {
			int savedIndex = this.index;
			while (this.index > 0) {
				this.lastChar = this.text.charAt(--this.index);
				if (this.lastChar == '&') {
					return Character.DIRECTIONALITY_WHITESPACE;
				}
				if (this.lastChar == ';') {
					break;
				}
			}
			this.index = savedIndex;
			this.lastChar = ';';
			return Character.DIRECTIONALITY_OTHER_NEUTRALS;
		}

		/**
		 * Consumes everything up to and including the next ';', or up to the end if there is none,
		 * and the entity always counts as whitespace.
		 */
		private byte skipEntityForward() {
			while ((this.index < this.length) && ((this.lastChar = this.text.charAt(this.index++)) != ';'));
			return Character.DIRECTIONALITY_WHITESPACE;
		}

		/**
		 * Like skipEntityBackward, but for a tag ending in '>'. Quoted attribute values are
		 * skipped whole, so a '>' inside quotes does not end the scan. For example, reading back
		 * from the final '>' of <a title="x>y"> skips the quoted text and stops at '<'.
		 */
		private byte skipTagBackward() {
			int savedIndex = this.index;
			while (this.index > 0) {
				this.lastChar = this.text.charAt(--this.index);
				if (this.lastChar == '<') {
					return Character.DIRECTIONALITY_WHITESPACE;
				}
				if (this.lastChar == '>') {
					break;
				}
				if ((this.lastChar == '"') || (this.lastChar == '\'')) {
					char quote = this.lastChar;
					while ((this.index > 0) && ((this.lastChar = this.text.charAt(--this.index)) != quote));
				}
			}

			this.index = savedIndex;
			this.lastChar = '>';
			return Character.DIRECTIONALITY_OTHER_NEUTRALS;
		}

		/**
		 * Scans forward to '>', skipping quoted values. An unclosed '<' restores index and counts
		 * as a neutral.
		 */
		private byte skipTagForward() {
			int savedIndex = this.index;
			while (this.index < this.length) {
				this.lastChar = this.text.charAt(this.index++);
				if (this.lastChar == '>') {
					return Character.DIRECTIONALITY_WHITESPACE;
				}
				if ((this.lastChar == '"') || (this.lastChar == '\'')) {
					char quote = this.lastChar;
					while ((this.index < this.length) && ((this.lastChar = this.text.charAt(this.index++)) != quote));
				}
			}

			this.index = savedIndex;
			this.lastChar = '<';
			return Character.DIRECTIONALITY_OTHER_NEUTRALS;
		}

		/**
		 * Requires index > 0. Steps back one code point (two chars for a surrogate pair) and
		 * returns its directionality. Surrogate pairs return at once, so only BMP chars can start
		 * HTML tag or entity skipping.
		 */
		byte previousDirectionality()		{
			this.lastChar = this.text.charAt(this.index - 1);
			if (Character.isLowSurrogate(this.lastChar)) {
				int codePoint = Character.codePointBefore(this.text, this.index);
				this.index -= Character.charCount(codePoint);
				return Character.getDirectionality(codePoint);
			}
			this.index -= 1;
			byte dir = getDirectionality(this.lastChar);
			if (this.isHtml) {
				if (this.lastChar == '>')
					dir = skipTagBackward();
				else if (this.lastChar == ';') {
					dir = skipEntityBackward();
				}
			}
			return dir;
		}

		/**
		 * Mirror of previousDirectionality and requires index < length. A high surrogate consumes
		 * the whole pair.
		 */
		byte nextDirectionality() {
			this.lastChar = this.text.charAt(this.index);
			if (Character.isHighSurrogate(this.lastChar)) {
				int codePoint = Character.codePointAt(this.text, this.index);
				this.index += Character.charCount(codePoint);
				return Character.getDirectionality(codePoint);
			}
			this.index += 1;
			byte dir = getDirectionality(this.lastChar);
			if (this.isHtml) {
				if (this.lastChar == '<')
					dir = skipTagForward();
				else if (this.lastChar == '&') {
					dir = skipEntityForward();
				}
			}
			return dir;
		}

		/**
		 * Returns -1, 1 or 0 for the direction the text starts with. The first strong char at
		 * level 0 decides at once. Otherwise the scan stops at the first content char inside an
		 * embedding, and the embedding enclosing it decides. Example: 'abc' returns -1 at 'a',
		 * while U+202B followed by 'a' returns 1. Empty text, or text with only weak and neutral
		 * chars at level 0, gives 0.
		 */
		int estimateEntry() {
			int firstNonEmptyLevel = 0;
			int embeddingDirection = 0;
			int embeddingLevel = 0;
			this.index = 0;
			while ((this.index < this.length) && (firstNonEmptyLevel == 0)) {
				switch (nextDirectionality()) {
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
					if (embeddingLevel == 0) {
						return -1;
					}
					firstNonEmptyLevel = embeddingLevel;
					break;
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
					if (embeddingLevel == 0) {
						return 1;
					}
					firstNonEmptyLevel = embeddingLevel;
					break;
				case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
					break;
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
					embeddingLevel++;
					embeddingDirection = -1;
					break;
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
					embeddingLevel++;
					embeddingDirection = 1;
					break;
				case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
					embeddingLevel--;
					embeddingDirection = 0;
					break;
				default:
					firstNonEmptyLevel = embeddingLevel;
					break;
				}
			}

			if (firstNonEmptyLevel == 0) {
				return 0;
			}

			// The last opener seen before the content is still open, so its direction applies.
			if (embeddingDirection != 0) {
				return embeddingDirection;
			}

			// Walk back to find the embedding that opened the first non-empty level.
			while (this.index > 0) {
				// Moving back from the content, a pop raises the level and an opener lowers it
				// until the opener at firstNonEmptyLevel is found. Example: LRE, RLE, PDF, 'x'
				// stops at level 1 with direction 0. Walking back, PDF raises the level to 2, RLE
				// drops it to 1, and LRE at level 1 returns -1.
				switch (previousDirectionality()) {
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
					if (firstNonEmptyLevel == embeddingLevel) {
						return -1;
					}
					embeddingLevel--;
					break;
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
					if (firstNonEmptyLevel == embeddingLevel) {
						return 1;
					}
					embeddingLevel--;
					break;
				case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
					embeddingLevel++;
					break;
				default:
					break;
				}
			}

			// Reached only when no opener matches the recorded level, for example with unbalanced
			// pops.
			return 0;
		}

		/**
		 * Returns the direction the text ends with, scanning backward from the end. A strong char
		 * at level 0 decides at once. Otherwise the level of the last content char inside
		 * embeddings is recorded, and the opener of that level decides. Example: 'abc', U+202B, a
		 * Hebrew letter, U+202C gives 1. The pop raises the level to 1, the letter records 1, and
		 * the opener then matches.
		 */
		int estimateExit() {
			int embeddingLevel = 0;
			int lastNonEmbeddingLevel = 0;
			this.index = this.length;
			while (this.index > 0) {
				switch (previousDirectionality()) {
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
					if (embeddingLevel == 0) {
						return -1;
					}
					if (lastNonEmbeddingLevel != 0) break;
					lastNonEmbeddingLevel = embeddingLevel;
					break;
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
					if (embeddingLevel == 0) {
						return 1;
					}
					if (lastNonEmbeddingLevel != 0) break;
					lastNonEmbeddingLevel = embeddingLevel;
					break;
				case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
					break;
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
					if (lastNonEmbeddingLevel == embeddingLevel) {
						return -1;
					}
					embeddingLevel--;
					break;
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
					if (lastNonEmbeddingLevel == embeddingLevel) {
						return 1;
					}
					embeddingLevel--;
					break;
				case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
					embeddingLevel++;
					break;
				// At level 0 this records 0 and so leaves the level unset. Inside an embedding,
				// weak and neutral chars record the level just as strong chars do.
				default:
					if (lastNonEmbeddingLevel != 0) break;
					lastNonEmbeddingLevel = embeddingLevel;
					break;
				}
			}

			return 0;
		}
	}

	public static BidiFormatter getDefault() {
		return new Builder().build();
	}

	static boolean isRtlLocale(Locale locale) {
		return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * In a left-to-right context, returns an LTR mark when the text is judged right-to-left or
	 * ends right-to-left. In a right-to-left context, returns an RTL mark when the text is judged
	 * left-to-right or ends left-to-right. Otherwise it returns an empty string.
	 */
	private String getMarkAfter(CharSequence text, CharSequenceFilter heuristic) {
		boolean isRtl = heuristic.matches(text, 0, text.length());
		if (
				!this.isRtl
				&& (
						isRtl
						|| (getExitDirection(text) == 1)
						)
				)
			return ltrMark;
		// The || short-circuits, so the backward scan runs only when the heuristic verdict alone
		// does not decide.
		if (
				this.isRtl
				&& (
						!isRtl
						|| (getExitDirection(text) == -1)
						)
				) {
			return rtlMark;
		}
		return "";
	}

	private static int getEntryDirection(CharSequence str) {
		return new DirectionEstimator(str, false).estimateEntry();
	}

	private static int getExitDirection(CharSequence str) {
		return new DirectionEstimator(str, false).estimateExit();
	}

	private String getMarkBefore(CharSequence text, CharSequenceFilter heuristic) {
		boolean isRtl = heuristic.matches(text, 0, text.length());
		// Same rule as getMarkAfter, but it looks at how the text starts.
		if (
				!this.isRtl
				&& (
						isRtl
						|| (getEntryDirection(text) == 1)
						)
				)
			return ltrMark;
		if (
				this.isRtl
				&& (
						!isRtl
						|| (getEntryDirection(text) == -1)
						)
				) {
			return rtlMark;
		}
		return "";
	}

	/**
	 * True when bit value 2 of flags is set, as it is for the shared instances and the Builder
	 * defaults.
	 */
	public boolean isStereoReset() {
		return (this.flags & 2) != 0;
	}

	public CharSequence wrapDefault(CharSequence str) {
		return wrapWith(
				str,
				this.heuristic,
				true
				);
	}

	/**
	 * Null text returns null. The heuristic verdict picks the embedding and also which strict
	 * heuristic the mark helpers use. The result is any mark from getMarkBefore, an optional
	 * embedding around the text, then any mark from getMarkAfter.
	 */
	public CharSequence wrapWith(
			CharSequence text,
			CharSequenceFilter heuristic,
			boolean isolate
			) {
		if (text == null) {
			return null;
		}
		boolean isRtl = heuristic.matches(text, 0, text.length());
		SpannableStringBuilder result = new SpannableStringBuilder();
		if (
				(isStereoReset())
				&& (isolate)
				) {
			result.append(getMarkBefore(
					text,
					isRtl ? BidiConstants.RTL_HEURISTIC : BidiConstants.LTR_HEURISTIC
					));
		}
		// The embedding is added only when the text's direction differs from the context. 0x202B
		// opens a right-to-left embedding, 0x202A a left-to-right one, and 0x202C pops it.
		if (isRtl != this.isRtl) {
			result.append(isRtl ? (char) 0x202B : (char) 0x202A);
			result.append(text);
			result.append((char) 0x202C);
		} else {
			result.append(text);
		}
		if (isolate) {
			result.append(getMarkAfter(
					text,
					isRtl ? BidiConstants.RTL_HEURISTIC : BidiConstants.LTR_HEURISTIC
					));
		}
		return result;
	}
}
