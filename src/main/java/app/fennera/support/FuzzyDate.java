/*
 * Wraps a java.util.Date together with a type byte (DATETIME, DATE or TIME) and a separate
 * exactness byte that controls how much of the value is shown when formatted. Factory methods
 * build instances from millis, Dates, calendar fields or parsed text. The public constructor and
 * the date arithmetic methods call normalize, which strips the fields the type does not carry.
 * Formatting maps type and exactness to a translated SimpleDateFormat pattern. Calendars come from
 * a shared pool and must be released after each use, shared static formats are locked while in
 * use, and an enabled ExpiringCheck shifts the now factories by its elapsed offset.
 */
package app.fennera.support;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FuzzyDate implements Comparable, Serializable, DateValue {

  /**
   * Exactness values choose the display pattern in getPatternString. They are separate from the
   * type constants DATETIME, DATE and TIME, though the numbers overlap.
   */
  public static final byte exactness_dateTime = 0;
  public static final byte exactness_date = 1;
  public static final byte exactness_month = 2;
  public static final byte exactness_year = 3;
  public static final byte exactness_unbounded = 4;
  public static final byte exactness_dateSeconds = 6;
  public static final byte exactness_time = 7;

  /**
   * Passed as the second argument to every StringTranslator.translate call in getPatternString,
   * alongside the pattern being translated.
   */
  private static final String code_by_text = "SimpleDateFormat string - talk to a coder if unsure how to translate";

  /**
   * Each getCalendar must be paired with a releaseCalendar. Every method in this class that
   * acquires a calendar releases it before returning.
   */
  private static CalendarPool calendarPool = new CalendarPool();

  public static final String yearMarker = String.valueOf('\u5e74');
  public static final String monthMarker = String.valueOf('\u6708');
  public static final String dayMarker = String.valueOf('\u65e5');

  /**
   * These formats are lenient (the SimpleDateFormat default) and shared across threads, so each
   * use must lock the format object, as formatWith and parseAny do.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
  private static final SimpleDateFormat dashedDateTimeMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private static final SimpleDateFormat slashedDateTimeMillis = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  private static final SimpleDateFormat compactTimestampMillis = new SimpleDateFormat("yyyyMMdd_HHmm_ssSSS");
  private static final SimpleDateFormat compactTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
  private static final SimpleDateFormat dayName = new SimpleDateFormat("EEEE");
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
  private static final SimpleDateFormat cjkDateFormat = new SimpleDateFormat("yyyy" + yearMarker + "MM"
      + monthMarker + "dd" + dayMarker);
  private static final SimpleDateFormat simpleIsoDate = new SimpleDateFormat("yyyy/MM/dd");
  private static final SimpleDateFormat isoMillisFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
  private static final SimpleDateFormat isoDate = new SimpleDateFormat("yyyy'-'MM'-'dd");
  private static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd MMM HH:mm");
  private static final SimpleDateFormat shortMonthFormat = new SimpleDateFormat("MMM yyyy");
  private static final SimpleDateFormat numericDate = new SimpleDateFormat("yyyyMMdd");
  private static final SimpleDateFormat shortNumericDate = new SimpleDateFormat("yyMMdd");
  private static final SimpleDateFormat compactUtcDateTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

  private static final SimpleDateFormat dayMonthName = new SimpleDateFormat("dd MMM");
  private static final SimpleDateFormat dayFirstDateTimeMillis = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
  private static final SimpleDateFormat dayMonthNumeric = new SimpleDateFormat("dd/MM");
  private static final SimpleDateFormat compactDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
  private static final SimpleDateFormat dateTextDayFirst = new SimpleDateFormat("EEEE dd MMMM");

  /**
   * Built through ofDate during class loading, so each is a date-only midnight in the default time
   * zone, and isMaxDate, isMinDate and isUnbounded compare exact instants against them. They must
   * stay below calendarPool, because ofDate needs the pool during static initialization.
   */
  private static final FuzzyDate maxDate = ofDate(9999, 12, 31);
  private static final FuzzyDate minDate = ofDate(1900, 1, 1);
  private static final FuzzyDate earliestDate = ofDate(1850, 1, 1);
  /**
   * Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling them
   * into the next year.
   */
  public static SimpleDateFormat createStrictFormat(String pattern) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    simpleDateFormat.setLenient(false);
    return simpleDateFormat;
  }

  /**
   * Goes through fromMillis, so the result is re-typed but not normalized: converting a DATETIME
   * at 10:30 to DATE keeps the 10:30 instant.
   */
  public static FuzzyDate convertType(byte type, FuzzyDate fd) {
    return FuzzyDate.fromMillis(type, fd.getDate().getTime());
  }

  private static SimpleDateFormat dottedShortDate = createStrictFormat("dd.MM.yy");
  private static SimpleDateFormat spacedShortDate = createStrictFormat("dd MM yy");
  private static SimpleDateFormat spacedMonthNameDate = createStrictFormat("dd MMM yyyy");
  private static SimpleDateFormat compactShortDate = createStrictFormat("ddMMyy");
  private static SimpleDateFormat slashedShortDate = createStrictFormat("dd/MM/yy");
  private static SimpleDateFormat compactDate = createStrictFormat("ddMMyyyy");
  private static SimpleDateFormat slashedDate = createStrictFormat("dd/MM/yyyy");
  private static SimpleDateFormat strictIsoDate = createStrictFormat("yyyy-MM-dd");
  private static SimpleDateFormat dottedShortYearFirst = createStrictFormat("yy.MM.dd");
  private static SimpleDateFormat spacedShortYearFirst = createStrictFormat("yy MM dd");
  private static SimpleDateFormat spacedMonthNameYearFirst = createStrictFormat("yyyy MMM dd");
  private static SimpleDateFormat compactShortYearFirst = createStrictFormat("yyMMdd");
  private static SimpleDateFormat slashedShortYearFirst = createStrictFormat("yy/MM/dd");
  private static SimpleDateFormat compactYearFirst = createStrictFormat("yyyyMMdd");
  private static SimpleDateFormat slashedYearFirst = createStrictFormat("yyyy/MM/dd");

  /**
   * The two fixed time patterns that parseAny tries first; getParseFormats appends the translated
   * TIME pattern on each call.
   */
  private static SimpleDateFormat[] parseFormats = new SimpleDateFormat[] { timeFormat, createStrictFormat("HHmm") };

  private static StringList<SimpleDateFormat> getParseFormats() {
    StringList<SimpleDateFormat> fmts = StringList.listOf(parseFormats);
    fmts.add(getPattern(TIME));
    return fmts;
  }

  private Date date = null;

  /**
   * Holds -1 until a constructor sets it; normalize only handles DATE, TIME and DATETIME.
   */
  private byte type = -1;

  /**
   * Starts at exactness_dateTime (0); only setExactness and convertTo with convertExactness true
   * change it.
   */
  private byte exactness = 0;

  /**
   * A value of -1 means no server time is recorded. applyServerTime stores the pending timestamp
   * here when the adjuster is disabled, and hasServerTime also ignores zero and unbounded dates.
   */
  private long serverTime = -1;

  /**
   * Device time at construction; it is only logged when an adjustment finds that the value has
   * moved.
   */
  private long creationTime = System.currentTimeMillis();

  /**
   * While null, applyServerTime changes nothing except resetting serverTime to -1.
   */
  private static ExpiringCheck timeAdjuster = null;

  private static final AtomicBoolean adjusting = new AtomicBoolean(false);

  private Date getDate() {
    return date;
  }

  // Shifts the date by the server offset if one is known, otherwise remembers the time for later adjustment.
  private void applyServerTime(long forTime) {
    adjusting.set(true);
    // Any earlier pending timestamp is cleared first, so serverTime survives only when the
    // adjuster exists but is disabled.
    setServerTime(-1);
    if (timeAdjuster != null) {
      if (timeAdjuster.isEnabled()) {
        long offset = timeAdjuster.getElapsedMillis();
        // Rebuilds the target instant with the same type, so it is normalized before the
        // comparison. A different minute means this value changed after creation; that is logged,
        // but the value is still overwritten.
        FuzzyDate prevVal = new FuzzyDate(type, new Date(forTime));
        if (!prevVal.isSameMinute(this)) {
          Logger.logDebug("creationTime (local device time) [" + ofTimeMillis(creationTime) + "]");
          Logger.logDebug("timeForAdjustment [" + forTime + "]. timeAdjustmentMillis [" + offset + "]");
          Logger.logDebug("Time adjusted to: " + ofTimeMillis(forTime - offset));
          Logger.logDebug("Date Type: " + type);
          Logger.logError("About to adjust a datetime to match the server, but it has changed since I created it. Original time: "
              + prevVal + ". New time: " + this);
        }
        // Example: forTime 1,000,000 with offset 5,000 sets the date to 995,000 ms, and normalize
        // then trims it to the type.
        date.setTime(forTime - offset);
        normalize();
      } else {
        setServerTime(forTime);
      }
    }
  }

  public FuzzyDate(byte type, Date date) {
    this(type, date, true);
  }

  public static FuzzyDate nowTimeOfDay() {
    // The clock is read once, so the stored time and the adjustment base are the same instant, and
    // the TIME result sits on the fixed day set by normalize.
    long nowMillis = System.currentTimeMillis();
    FuzzyDate fuzzyDate = ofMillisType(TIME, nowMillis);
    fuzzyDate.applyServerTime(nowMillis);
    return fuzzyDate;
  }

  /**
   * Starts from a parsed 00:00 TIME and adds the offset. For 9 hours 30 minutes that is 32,400,000
   * + 1,800,000 = 34,200,000 ms; offsets over a day are logged as an error by addMillis.
   */
  public static FuzzyDate ofHoursMinutes(int hours, int minutes) {
    FuzzyDate fuzzyDate = midnight();
    fuzzyDate.addMillis(hours * 3600000L + minutes * 60000L);
    return fuzzyDate;
  }

  // Tries each known format in turn and returns the first successful parse as a time of day.
  public static FuzzyDate parseAny(String inputText) {
    // The order is HH:mm, then strict HHmm, then the translated TIME pattern.
    ArrayList<SimpleDateFormat> formats = getParseFormats();
    for (int i = 0; i < formats.size(); i++) {
      SimpleDateFormat format = formats.get(i);
      try {
        Date d;
        synchronized (format) {
          // parse(String) may stop before the end of the text, so input such as 12:30abc still
          // matches HH:mm. The lock is needed because SimpleDateFormat is not thread-safe.
          d = format.parse(inputText);
        }
        return ofTimeOfDay(d);
      } catch (ParseException e) {
        // try the next format
      }
    }
    // Null when no format accepts the text.
    return null;
  }

  public static FuzzyDate parseTimeOfDayWith(String inputText, SimpleDateFormat formatter) {
    return parseFormatted(TIME, inputText, formatter);
  }

  public static FuzzyDate ofTimeOfDay(Date d) {
    return new FuzzyDate(TIME, d);
  }

  public static FuzzyDate toTimeOfDayType(FuzzyDate prevVal) {
    return convertTo(prevVal, TIME, false);
  }

  public static FuzzyDate midnight() {
    // Uses the lenient HH:mm format, giving a TIME value at the start of the day.
    return parseTimeOfDayWith("00:00", timeFormat);
  }

  public static CalendarPool getCalendarPool() {
    return calendarPool;
  }

  public static Calendar getCalendar() {
    return calendarPool.acquire();
  }

  public static boolean isIsoString(String sdtText) {
    // Only checks for at least five characters with a dash at index 4, as in abcd-e; the rest of
    // the text is not examined.
    int len = sdtText.length();
    if (len < 5) {
      return false;
    }
    if (sdtText.charAt(4) == '-') {
      return true;
    }
    return false;
  }

  /**
   * month is 1-based (1 is January) and is turned into Calendar's 0-based month. clear() zeroes the
   * time fields first.
   */
  public static FuzzyDate ofDate(int year, int month, int day) {
    Calendar calendar = getCalendar();
    calendar.clear();
    calendar.set(year, month - 1, day);
    Date d = calendar.getTime();
    releaseCalendar(calendar);
    return fromDateOnly(d);
  }

  public static void releaseCalendar(Calendar calendar) {
    calendarPool.release(calendar);
  }

  public static FuzzyDate now() {
    long nowMillis = System.currentTimeMillis();
    // ofMillis creates a DATE value, so the time of day is dropped; nowWithTime keeps it.
    FuzzyDate fuzzyDate = ofMillis(nowMillis);
    fuzzyDate.applyServerTime(nowMillis);
    return fuzzyDate;
  }

  public static FuzzyDate ofMillis(long millis) {
    return fromDateOnly(new Date(millis));
  }

  public static FuzzyDate fromDateOnly(Date d) {
    return new FuzzyDate(DATE, d);
  }

  public static FuzzyDate toDateType(FuzzyDate prevVal) {
    return convertTo(prevVal, DATE, false);
  }

  /**
   * field is a Calendar field constant; nowAdd(7, Calendar.DATE) gives the date a week ahead as a
   * DATE value.
   */
  public static FuzzyDate nowAdd(int fieldValue, int field) {
    FuzzyDate now = now();
    now.addPeriod(fieldValue, field);
    return now;
  }

  // Clears the parts of the date that the type does not carry.
  private void normalize() {
    Calendar calendar = getCalendar();
    calendar.setTime(date);
    if (type == DATE) {
      // DATE keeps the calendar day and zeroes the time, so 14:25:10.500 becomes 00:00:00.000 of
      // the same day.
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
    } else if (type == TIME) {
      // TIME keeps the hour, minute, second and millisecond and moves the day to 1 January 1900,
      // so TIME values compare by time of day alone.
      calendar.set(Calendar.YEAR, 1900);
      calendar.set(Calendar.MONTH, 0);
      calendar.set(Calendar.DAY_OF_MONTH, 1);
    } else if (type != DATETIME) {
      Logger.logError("Unexpected type " + type);
    }
    // getTime returns a new Date, so the object passed to the constructor is replaced rather than
    // modified.
    date = calendar.getTime();
    releaseCalendar(calendar);
  }

  public static FuzzyDate nowWithTime() {
    long nowMillis = System.currentTimeMillis();
    FuzzyDate fuzzyDate = ofTimeMillis(nowMillis);
    fuzzyDate.applyServerTime(nowMillis);
    return fuzzyDate;
  }

  public static FuzzyDate ofTimeMillis(long millis) {
    return ofTime(new Date(millis));
  }

  public static FuzzyDate parseTimeWith(String inputText, SimpleDateFormat formatter) {
    return parseFormatted(DATETIME, inputText, formatter);
  }

  public static FuzzyDate ofTime(Date d) {
    return new FuzzyDate(DATETIME, d);
  }

  public static FuzzyDate parseIso(String isoDate) {
    // The format quotes Z as a literal and sets no zone in this class, so the text is read in the
    // default time zone and must include milliseconds.
    return parseTimeWith(isoDate, isoMillisFormat);
  }

  /**
   * Copies the instant into the new type, normalizing it, and replays a pending server timestamp
   * so the adjustment still applies to the copy. Both callers in this class pass false, which
   * leaves the copy's exactness at its default.
   */
  private static FuzzyDate convertTo(FuzzyDate prevVal, byte type, boolean convertExactness) {
    if (prevVal == null) {
      return null;
    }
    FuzzyDate converted = new FuzzyDate(type, prevVal.getDate());
    if (prevVal.hasServerTime()) {
      converted.applyServerTime(prevVal.getServerTime());
    }
    if (convertExactness) {
      converted.setExactness(adjustExactness(prevVal.getExactness(), type));
    }
    return converted;
  }

  /**
   * A ParseException is logged and, like a null result, yields null.
   */
  private static FuzzyDate parseFormatted(byte inputType, String inputText, SimpleDateFormat simpleDateFormat) {
    Date d = null;
    try {
      synchronized (simpleDateFormat) {
        d = DateParser.parseDate(simpleDateFormat, inputText);
      }
    } catch (ParseException e) {
      Logger.logException(e);
    }
    if (d == null) {
      return null;
    }
    return new FuzzyDate(inputType, d);
  }

  public static FuzzyDate ofMillisType(byte type, long millis) {
    Date d = new Date(millis);
    return new FuzzyDate(type, d);
  }

  public static FuzzyDate fromMillis(byte type, long millis) {
    return fromDateChecked(type, new Date(millis));
  }

  /**
   * Returns null for any type other than DATE, TIME and DATETIME. It skips normalization, so the
   * given Date object is kept as the stored value with all its fields.
   */
  public static FuzzyDate fromDateChecked(byte type, Date d) {
    if (type != DATE && type != TIME && type != DATETIME) {
      Logger.logError("Unknown type " + type);
      return null;
    }
    return new FuzzyDate(type, d, false);
  }

  /**
   * Gives the same output as toString and formatDefault: the exactness is narrowed to this value's
   * type, then the translated pattern for that exactness is applied.
   */
  public String formatSelf() {
    return formatWithExactness(this, type);
  }

  public String formatWith(SimpleDateFormat dateFormat) {
    synchronized (dateFormat) {
      return dateFormat.format(date);
    }
  }

  public String toShortString() {
    return formatWith(shortDateTimeFormat);
  }

  public String toIsoString() {
    return formatWith(isoMillisFormat);
  }

  /**
   * field is a Calendar constant such as Calendar.YEAR, read in the pooled calendar's zone.
   */
  public int getField(int field) {
    Calendar cal = getCalendar();
    cal.setTime(date);
    int result = cal.get(field);
    releaseCalendar(cal);
    return result;
  }

  public byte getExactness() {
    return exactness;
  }

  public long getTimeMillis() {
    return date.getTime();
  }

  public boolean hasServerTime() {
    // Zero and -1 both count as absent, and the min and max sentinel dates never report a server
    // time.
    if (serverTime > 0 && !isUnbounded()) {
      return true;
    }
    return false;
  }

  @Override
  public String toText() {
    return toString();
  }

  public long getServerTime() {
    return serverTime;
  }

  /**
   * Adds in calendar terms, so adding 1 to Calendar.MONTH respects month lengths, then normalizes.
   * A recorded server timestamp moves by the same millisecond delta, for example 86,400,000 for
   * one added 24-hour day.
   */
  public void addPeriod(int fieldValue, int field) {
    long previousMillis = getTimeMillis();
    Calendar calendar = getCalendar();
    calendar.setTime(date);
    calendar.add(field, fieldValue);
    date = calendar.getTime();
    releaseCalendar(calendar);
    normalize();
    if (serverTime > -1) {
      serverTime += getTimeMillis() - previousMillis;
    }
  }

  public void addMillis(long millis) {
    addMillisChecked(millis, true);
  }

  public byte getType() {
    return type;
  }

  @Override
  public int compareTo(Object other) {
    Date otherDate = ((FuzzyDate) other).getDate();
    return date.compareTo(otherDate);
  }

  /**
   * Only amounts strictly over 86,400,000 ms are logged. Unlike addPeriod, this does not move
   * serverTime. normalize can undo part of the change: a DATE plus 3 hours falls back to its
   * midnight, and a TIME of 23:00 plus 2 hours lands on 01:00 of the same fixed day.
   */
  public void addMillisChecked(long millis, boolean warn) {
    if (millis > 24 * 60 * 60 * 1000 && warn) {
      Logger
          .logError("Using addMillis for a timeframe greater than a day. Consider using a different method, like addDays.");
    }
    millis += date.getTime();
    date.setTime(millis);
    normalize();
  }

  public boolean isAfter(FuzzyDate other) {
    return date.after(other.getDate());
  }

  public boolean isMaxDate() {
    return date.equals(maxDate.getDate());
  }

  @Override
  public boolean equals(Object other) {
    // Requires the exact FuzzyDate class and the same instant. Type and exactness are not
    // compared, which matches hashCode using only the date.
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    Class cls = other.getClass();
    if (FuzzyDate.class != cls) {
      return false;
    }
    FuzzyDate cmp = (FuzzyDate) other;
    return cmp.date.equals(date);
  }

  public boolean isSameAs(FuzzyDate other) {
    // DATE compares exact instants. DATETIME reduces both sides to date-only midnights, so 09:00
    // and 18:00 on one day match, and a null other gives false. TIME logs an error and reports
    // true.
    if (type == DATE) {
      return equals(other);
    } else if (type == TIME) {
      Logger.logError("Unexpected type " + type);
      return true;
    } else if (type == DATETIME) {
      FuzzyDate day = fromDateOnly(new Date(date.getTime()));
      FuzzyDate otherDay = toDateType(other);
      return day.equals(otherDay);
    }
    Logger.logError("Unexpected type " + type);
    return false;
  }

  public static boolean isDateOnly(byte type) {
    return type == DATE;
  }

  public boolean isBefore(FuzzyDate other) {
    return date.before(other.getDate());
  }

  public boolean isMinDate() {
    return date.equals(minDate.getDate());
  }

  public boolean isUnbounded() {
    return isMinDate() || isMaxDate();
  }

  @Override
  public int hashCode() {
    return date.hashCode();
  }

  public boolean isSameMinute(FuzzyDate other) {
    // Truncates both values to the minute: 10:15:59.999 and 10:15:00.000 match, but 10:15:59 and
    // 10:16:00 do not.
    if (other == null) {
      return false;
    }
    Calendar calendar = getCalendar();
    calendar.setTime(date);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    Date time = calendar.getTime();
    calendar.setTime(other.getDate());
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    Date time2 = calendar.getTime();
    releaseCalendar(calendar);
    return time2.equals(time);
  }

  /**
   * True when both fall in the same calendar week; a week starts on the locale's first day.
   */
  public boolean isSameWeek(FuzzyDate other) {
    Calendar calendar = getCalendar();
    calendar.setTime(date);
    // Steps back to the start of the week. With Monday (2) as the first day, a Wednesday (4) moves
    // back (4 - 2 + 7) % 7 = 2 days and a Sunday (1) moves back 6; the +7 keeps the remainder
    // non-negative.
    calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
    int year = calendar.get(Calendar.YEAR);
    int day = calendar.get(Calendar.DAY_OF_YEAR);
    calendar.setTime(other.getDate());
    calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
    // Comparing the year and day-of-year of both week starts also handles weeks that cross a year
    // boundary.
    boolean sameWeek = calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.DAY_OF_YEAR) == day;
    releaseCalendar(calendar);
    return sameWeek;
  }

  public void setCreationTime(long creationTime) {
    this.creationTime = creationTime;
  }

  public void setExactness(byte exactness) {
    this.exactness = exactness;
  }

  public void setServerTime(long serverTime) {
    this.serverTime = serverTime;
  }

  public void setType(byte type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return formatDefault(this);
  }

  /**
   * normalise false is used only by fromDateChecked.
   */
  private FuzzyDate(byte type, Date date, boolean normalise) {
    this.type = type;
    this.date = date;
    if (normalise) {
      normalize();
    }
  }

  // Narrows the exactness so that it only describes parts the target type can hold.
  private static byte adjustExactness(byte prevExactness, int targetType) {
    byte exactness = prevExactness;
    // For example, exactness_time (7) shown as DATETIME becomes exactness_dateTime (0). For DATE,
    // exactness_dateTime becomes exactness_date (1) while month and year stay. For TIME,
    // everything except exactness_unbounded becomes exactness_time; other target types leave the
    // value as is.
    if (targetType == DATETIME) {
      if (exactness == exactness_time) {
        exactness = exactness_dateTime;
      }
    } else if (targetType == DATE) {
      if (exactness == exactness_time || exactness == exactness_dateSeconds || prevExactness == exactness_dateTime) {
        exactness = exactness_date;
      }
    } else if (targetType == TIME) {
      if (exactness != exactness_unbounded) {
        exactness = exactness_time;
      }
    }
    return exactness;
  }

  private static TimeZone londonZone = TimeZone.getTimeZone("Europe/London");

  public static String formatDefault(FuzzyDate fz) {
    return formatWithExactness(fz, fz.getType());
  }

  public static String formatWithExactness(FuzzyDate fz, int targetType) {
    return formatExact(fz, targetType, true);
  }

  public static String formatExact(FuzzyDate fz, int targetType, boolean withYear) {
    // When withYear is false, the year-less patterns are used for the exactness values that have
    // one; a new format is built on every call.
    byte exactness = FuzzyDate.adjustExactness(fz.getExactness(), targetType);
    String language = TranslationUtils.getLanguage();
    SimpleDateFormat format = buildFormat(exactness, language, withYear);
    return fz.formatWith(format);
  }

  public static SimpleDateFormat getPattern(int targetType) {
    // Starts from full date-time exactness, so DATETIME gives dd MMM yyyy HH:mm, DATE gives dd MMM
    // yyyy and TIME gives HH:mm, each after translation.
    byte exactness = FuzzyDate.adjustExactness(exactness_dateTime, targetType);
    String language = TranslationUtils.getLanguage();
    return buildFormat(exactness, language, true);
  }

  private static SimpleDateFormat buildFormat(byte exactness, String language, boolean withYear) {
    String pattern = getPatternString(exactness, language, withYear);
    return createFormat(pattern);
  }

  public static SimpleDateFormat createFormat(String format) {
    // Quote a leading x, y or z before a bracket so it is not read as a pattern letter
    if (TranslationUtils.isTranslationActive() || TranslationUtils.isTestingLanguage()) {
      // Only done while translation or the testing language is active; for example y[x] becomes
      // 'y'[x].
      format = format.replaceAll("^([x-z])\\[", "'$1'[");
    }
    return createStrictFormat(format);
  }

  private static String getPatternString(byte exactness, String language, boolean withYear) {
    if (language.equals("TESTING")) {
      // The TESTING language reaches the translator as null.
      language = null;
    }
    // When withYear is false, the year is dropped from the date-time, date, month and date-seconds
    // patterns. Every other exactness falls through to the full forms.
    if (!withYear) {
      if (exactness == exactness_dateTime) {
        return StringTranslator.translate("dd MMM HH:mm", code_by_text, language);
      } else if (exactness == exactness_date) {
        return StringTranslator.translate("dd MMM", code_by_text, language);
      } else if (exactness == exactness_month) {
        return StringTranslator.translate("MMM", code_by_text, language);
      } else if (exactness == exactness_dateSeconds) {
        return StringTranslator.translate("dd MMM HH:mm:ss", code_by_text, language);
      }
    }
    switch (exactness) {
    case exactness_dateTime:
      return StringTranslator.translate("dd MMM yyyy HH:mm", code_by_text, language);
    case exactness_date:
      return StringTranslator.translate("dd MMM yyyy", code_by_text, language);
    case exactness_month:
      return StringTranslator.translate("MMM yyyy", code_by_text, language);
    case exactness_year:
      return StringTranslator.translate("yyyy", code_by_text, language);
    case exactness_unbounded:
      // The empty pattern makes unbounded values format to an empty string.
      return "";
    // Value 5 has no named constant and is formatted as a year.
    case 5:
      return StringTranslator.translate("yyyy", code_by_text, language);
    case exactness_dateSeconds:
      return StringTranslator.translate("dd MMM yyyy HH:mm:ss", code_by_text, language);
    case exactness_time:
      return StringTranslator.translate("HH:mm", code_by_text, language);
    default:
      // Unknown values are logged and fall back to the full date-time pattern.
      Logger.logError("Unknown exactness value [" + exactness + "]");
      return StringTranslator.translate("dd MMM yyyy HH:mm", code_by_text, language);
    }
  }

  /**
   * Value types stored in the type field and checked by normalize, fromDateChecked and isSameAs;
   * TIME is private to this class.
   */
  public static final byte DATETIME = 0;
  public static final byte DATE = 1;
  private static final byte TIME = 2;

  public static FuzzyDate getMinDate() {
    // fromMillis builds a new Date, so the returned DATE copy can change without touching minDate.
    return FuzzyDate.convertType(DATE, minDate);
  }

}
