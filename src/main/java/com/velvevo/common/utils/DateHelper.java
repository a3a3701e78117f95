/*
 * Turns millisecond timestamps into display strings for lists and headers. getFormatedDate uses
 * the platform relative-span strings under an hour and getRelativeTimeSpanString above it.
 * getDateNewFormat and formatDateStrings choose a compact form by comparing the timestamp's
 * calendar fields with the current time. getDateFullFormat, formatDateStrings and fullDateFormat
 * build a month-name date joined to HH:mm by a localized connector. All comparisons use the
 * default Calendar, so the device time zone decides which day a timestamp falls on.
 */
package com.velvevo.common.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.velvevo.vkmessager.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateHelper {
  /**
   * Shared formatters reused by every call: full numeric date for other years, day and month for
   * other days, time of day, and a month-name date for full strings.
   */
  private static final SimpleDateFormat sYearFormatter = new SimpleDateFormat("dd.MM.yyyy");

  private static final SimpleDateFormat sMonthFormatter = new SimpleDateFormat("dd.MM");

  private static final SimpleDateFormat sDayFormatter = new SimpleDateFormat("HH:mm");

  private static final SimpleDateFormat sFullFormat = new SimpleDateFormat("dd MMM yyyy");

  /**
   * Under one hour the platform relative string is used, with second resolution below a minute and
   * minute resolution otherwise. An hour or more goes to getRelativeTimeSpanString without a
   * forced full date. For example, a timestamp 90 seconds old gives diff 90000, which is below
   * HOUR_IN_MILLIS but not below MINUTE_IN_MILLIS, so minute resolution stays. A future timestamp
   * gives a negative diff and also takes the first branch.
   */
  public static String getFormatedDate(Context context, long timestamp) {
    long min_resolution = DateUtils.MINUTE_IN_MILLIS;
    String date;
    long diff = System.currentTimeMillis() - timestamp;
    if (diff < DateUtils.HOUR_IN_MILLIS) {
      if (diff < DateUtils.MINUTE_IN_MILLIS) {
        min_resolution = DateUtils.SECOND_IN_MILLIS;
      }
      date = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), min_resolution,
          DateUtils.FORMAT_NUMERIC_DATE).toString();
    } else {
      date = getRelativeTimeSpanString(context, new Date(timestamp), new Date(System.currentTimeMillis()), false);
    }
    return date;
  }

  /**
   * Show the elapsed time between the given date and now.
   * 
   * @param context
   * @param then
   *          Then.
   * @param now
   *          Now.
   * @return the pretty date.
   */
  public static String getRelativeTimeSpanString(Context context, Date then, Date now, boolean forceFullDate) {
    String shortFormat;
    java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(context);
    java.text.DateFormat formatterTime = android.text.format.DateFormat.getTimeFormat(context);
    long thenTime = then.getTime();
    long nowTime = now.getTime();
    // A time later than now is shown as a plain locale date rather than a relative span.
    if (thenTime > nowTime) {
      shortFormat = formatter.format(then);
    } else {
      // Integer division truncates, so the thresholds apply to whole seconds, then whole minutes,
      // then whole hours: 59999 ms counts as 59 seconds.
      long difference = (nowTime - thenTime) / 1000; // in seconds
      if (difference < 60) { // less than 60 seconds
        shortFormat = DateUtils.getRelativeTimeSpanString(thenTime, nowTime, DateUtils.SECOND_IN_MILLIS).toString();
      } else {
        difference = difference / 60; // now in minutes
        if (difference < 60) {
          shortFormat = DateUtils.getRelativeTimeSpanString(thenTime, nowTime, DateUtils.MINUTE_IN_MILLIS).toString();
        } else if (difference / 60 < 24) {
          // Reached for 60 to 1439 minutes, that is, under 24 whole hours. 1500 minutes gives 25
          // hours and falls through to the date branch.
          shortFormat = DateUtils.getRelativeTimeSpanString(thenTime, nowTime, DateUtils.HOUR_IN_MILLIS).toString();
        } else {
          // Past a day, forceFullDate appends the locale time format to the locale date format.
          if (forceFullDate) {
            shortFormat = formatter.format(then) + " " + formatterTime.format(then);
          } else {
            shortFormat = formatter.format(then);
          }
        }
      }
    }
    return shortFormat;
  }

  /**
   * Picks the coarsest field that differs from now. Another year gives the full numeric date.
   * Another month, or another day of the same month, gives day and month; both middle branches use
   * the same pattern. The same calendar day gives HH:mm, which also holds for a later time today.
   */
  public static String getDateNewFormat(long date) {
    Calendar timeNow = Calendar.getInstance();
    timeNow.setTimeInMillis(System.currentTimeMillis());
    Calendar timeFormat = Calendar.getInstance();
    timeFormat.setTimeInMillis(date);
    if (timeFormat.get(Calendar.YEAR) != timeNow.get(Calendar.YEAR)) {
      return sYearFormatter.format(timeFormat.getTime());
    } else if (timeFormat.get(Calendar.MONTH) != timeNow.get(Calendar.MONTH)) {
      return sMonthFormatter.format(timeFormat.getTime());
    } else if (timeFormat.get(Calendar.DAY_OF_MONTH) != timeNow.get(Calendar.DAY_OF_MONTH)) {
      return sMonthFormatter.format(timeFormat.getTime());
    } else {
      return sDayFormatter.format(timeFormat.getTime());
    }
  }

  /**
   * timeNow is shifted back one day before the comparison, so the test of year plus day-of-year
   * also matches a yesterday that lies in the previous year. Both branches pass the long straight
   * to sDayFormatter, which DateFormat accepts as a Number of milliseconds.
   */
  public static String getDateFullFormat(Context context, long date) {
    Calendar timeNow = Calendar.getInstance();
    timeNow.setTimeInMillis(System.currentTimeMillis());
    Calendar timeFormat = Calendar.getInstance();
    timeFormat.setTimeInMillis(date);
    timeNow.add(Calendar.DAY_OF_YEAR, -1);
    // Only the previous calendar day is labelled as yesterday; any other day, today included, gets
    // the full date with time.
    if (timeFormat.get(Calendar.YEAR) != timeNow.get(Calendar.YEAR)
        || timeFormat.get(Calendar.DAY_OF_YEAR) != timeNow.get(Calendar.DAY_OF_YEAR)) {
      return sFullFormat.format(timeFormat.getTime()) + " "
          + context.getString(R.string.time_in) + " "
          + sDayFormatter.format(date);
    } else {
      return context.getString(R.string.yesterday_full) + " "
          + sDayFormatter.format(date);
    }
  }

  /**
   * Returns only the short form; the full and time strings are computed and dropped.
   */
  public static String getDialogsDate(Context context, long date) {
    return formatDate(context, date).mShortString;
  }

  /**
   * Fills all three strings in one pass against a single reading of the current time.
   */
  public static TimeStrings formatDate(Context context, long date) {
    TimeStrings formated = new TimeStrings(date);
    formatDateStrings(context, formated);
    return formated;
  }

  /**
   * Result holder: mShortString for lists, mFullString for headers, and mTimeString, which
   * formatDateStrings always sets to the HH:mm time of day. The private constructor means
   * instances come only from formatDate.
   */
  public static class TimeStrings {
    private final long mDate;

    public String mShortString;

    public String mFullString;

    public String mTimeString;

    private TimeStrings(long date) {
      mDate = date;
    }
  }

  /**
   * Adjacency is not checked: a date a week later also returns true, while the same or an earlier
   * calendar day returns false.
   */
  public static boolean isPrevDay(long prevdate, long date) {
    Calendar timePrev = Calendar.getInstance();
    timePrev.setTimeInMillis(prevdate);
    Calendar timeFormat = Calendar.getInstance();
    timeFormat.setTimeInMillis(date);
    // This is true when date falls on a later calendar day, in the same year or a later one, so
    // Dec 31 followed by Jan 1 gives true.
    if (timeFormat.get(Calendar.DAY_OF_YEAR) > timePrev.get(Calendar.DAY_OF_YEAR)
        && timeFormat.get(Calendar.YEAR) == timePrev.get(Calendar.YEAR)
        || timeFormat.get(Calendar.YEAR) > timePrev.get(Calendar.YEAR)) {
      return true;
    }

    return false;
  }

  /**
   * isYesterday is computed before the branches so that a yesterday in the previous month or year
   * skips the year and month patterns. For example, on the first of a month, a timestamp from the
   * previous evening has a different MONTH. isYesterday bypasses that branch, and the day-of-month
   * branch labels it yesterday.
   */
  private static void formatDateStrings(Context context, TimeStrings formated) {

    long date = formated.mDate;
    Calendar timeNow = Calendar.getInstance();
    timeNow.setTimeInMillis(System.currentTimeMillis());
    Calendar timeFormat = Calendar.getInstance();
    timeFormat.setTimeInMillis(date);
    // The previous calendar day, which may lie in the previous month or year.
    Calendar yesterday = (Calendar) timeNow.clone();
    yesterday.add(Calendar.DAY_OF_YEAR, -1);
    boolean isYesterday = timeFormat.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
        && timeFormat.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);

    // Default full string; only the yesterday branch replaces it, with the yesterday label.
    formated.mFullString = sFullFormat.format(timeFormat.getTime()) + " "
        + context.getString(R.string.time_in) + " "
        + sDayFormatter.format(date);

    if (timeFormat.get(Calendar.YEAR) != timeNow.get(Calendar.YEAR) && !isYesterday) {
      formated.mShortString = sYearFormatter.format(timeFormat.getTime());
    } else if (timeFormat.get(Calendar.MONTH) != timeNow.get(Calendar.MONTH) && !isYesterday) {
      formated.mShortString = sMonthFormatter.format(timeFormat.getTime());
    } else if (timeFormat.get(Calendar.DAY_OF_MONTH) != timeNow.get(Calendar.DAY_OF_MONTH)) {
      // If we got here, the specified day is in this month, or is yesterday
      if (isYesterday) {
        // And yesterday
        formated.mShortString = context.getString(R.string.yesterday);
        formated.mFullString = context.getString(R.string.yesterday_full) + " "
            + sDayFormatter.format(date);
      } else {
        // Day older than yesterday
        formated.mShortString = sMonthFormatter.format(timeFormat.getTime());
      }
    } else {
      // If we got here, the specified day is today
      formated.mShortString = sDayFormatter.format(timeFormat.getTime());
      formated.mTimeString = formated.mShortString;
    }

    // Only the today branch sets mTimeString, so the other branches get the time of day here.
    if (formated.mTimeString == null) {
      formated.mTimeString = sDayFormatter.format(timeFormat.getTime());
    }

  }

  /**
   * Gives the same output shape as mFullString in formatDateStrings, but creates new formatters on
   * each call and reads the connector through getResources().
   */
  public static String fullDateFormat(Context context, long time) {
    Calendar timeFormat = Calendar.getInstance();
    timeFormat.setTimeInMillis(time);
    String in = context.getResources().getString(R.string.time_in);
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
    return new StringBuilder(dateFormat.format(timeFormat.getTime())).append(" ")
                                                                     .append(in)
                                                                     .append(" ")
                                                                     .append(formatterTime.format(timeFormat.getTime()))
                                                                     .toString();
  }

}
