/*
 * Static helpers that turn epoch values into display strings using the device's locale date and
 * time patterns. They also format minute counts as readable durations, parse date strings into
 * Date, and test whether a timestamp falls on the current local day. Most formatting goes through
 * formatEpoch, which treats its argument as seconds and formats it in the default time zone with a
 * newly built SimpleDateFormat. The parsers return the time captured at entry instead of throwing
 * when the input doesn't match.
 */
package app.ui.util2;

import android.content.Context;
import android.text.format.DateFormat;

import com.dorsaza.app.digistatmobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils2
{
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

  public static final int DEFAULT_VALUE = 0;

  public static String nowTimestamp()
  {
    // Locale.US keeps the digits ASCII whatever the device locale; the default time zone applies.
    SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    return ts.format(new Date());
  }

  public static String formatUtc(Date sdate, String sdf_pattern)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeZone(TimeZone.getTimeZone("UTC"));
    c.setTime(sdate);
    Date date = c.getTime();
    SimpleDateFormat sdf = new SimpleDateFormat(sdf_pattern);
    // Setting UTC on the formatter is what makes the text show UTC rather than device-local time.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(date);
  }


  public static long nowEpochSeconds()
  {
    // Integer division truncates, e.g. 1700000999 ms gives 1700000 s.
    return (System.currentTimeMillis() / 1000L);
  }

  public static Date shiftToZone(long epoch, TimeZone timezone)
  {
    Calendar c = Calendar.getInstance();
    // Adds the zone's raw offset, without daylight saving, to the millisecond epoch; e.g. an
    // offset of 3600000 turns epoch 0 into a Date of 3600000.
    c.setTime(new Date(epoch + timezone.getRawOffset()));
    c.setTimeZone(timezone);
    return c.getTime();
  }

  public static String formatDate(Context context, long epoch)
  {
    // epoch is in seconds, as formatEpoch expects.
    return formatEpoch(getLocalDatePattern(context), epoch);
  }

  public static String formatTime(Context context, long epoch)
  {
    return formatEpoch(getLocalTimePattern(context), epoch);
  }

  public static String formatDateTime(Context context, long epoch)
  {
    // Time comes first, then date, joined by one space; e.g. patterns H:mm and d.M.yy give the
    // pattern H:mm d.M.yy.
    return formatEpoch(getLocalTimePattern(context) + " " + getLocalDatePattern(context), epoch);
  }

  public static String formatDuration(Context context, int durationMins)
  {
    // Examples: 1 gives 1 TXT_MIN, 45 gives 45 TXT_MINS, 60 gives 1 TXT_HOUR and 90 gives 90
    // TXT_MINS; 0 and negative values fall to the last branch and use TXT_MINS.
    if (durationMins == 1)
      return String.format("%d %s", durationMins, context.getString(R.string.TXT_MIN));
    else if (durationMins >= 60)
    {
      // hours truncates and is printed only when no minutes remain, so 120 gives 2 TXT_HOURS while
      // 150 prints as 150 TXT_MINS.
      int hours = durationMins / 60;
      if (hours == 1)
      {
        if ((durationMins % 60) != 0)
          return String.format("%d %s", durationMins, context.getString(R.string.TXT_MINS));
        else
          return String.format("%d %s", hours, context.getString(R.string.TXT_HOUR));
      }
      else if (durationMins >= 60 * 24)
      {
        // Only whole days are shown, truncated: 3000 minutes gives 2 TXT_DAYS and the remaining
        // 120 minutes are dropped.
        int days = durationMins / (60 * 24);
        if (days == 1)
          return String.format("%d %s", days, context.getString(R.string.TXT_DAY));
        else
          return String.format("%d %s", days, context.getString(R.string.TXT_DAYS));
      }
      else
      {
        if ((durationMins % 60) != 0)
          return String.format("%d %s", durationMins, context.getString(R.string.TXT_MINS));
        else
          return String.format("%d %s", hours, context.getString(R.string.TXT_HOURS));
      }
    }
    else
      return String.format("%d %s", durationMins, context.getString(R.string.TXT_MINS));
  }



  public static String formatEpoch(String formatter, long timestamp)
  {
    SimpleDateFormat format = new SimpleDateFormat(formatter);
    format.setTimeZone(TimeZone.getDefault());
    // The argument is in seconds and Date takes milliseconds, e.g. 60 becomes 60000.
    return format.format(new Date(timestamp * 1000L));
  }

  public static String formatLocalDateTime(Context context, long timestamp)
  {
    java.text.DateFormat date_formatter = DateFormat.getDateFormat(context);
    java.text.DateFormat time_formatter = DateFormat.getTimeFormat(context);
    // Both casts require the platform formatters to be SimpleDateFormat; toLocalizedPattern yields
    // the pattern string that formatEpoch takes.
    String date_formatter_string = ((SimpleDateFormat)date_formatter).toLocalizedPattern();
    String time_formatter_string = ((SimpleDateFormat)time_formatter).toLocalizedPattern();
    // A timestamp from today shows only the time; any other shows the time, then the date.
    if (isToday(timestamp))
      return formatEpoch(time_formatter_string, timestamp);
    else
      return formatEpoch(time_formatter_string + " " + date_formatter_string, timestamp);
  }

  public static String getLocalDatePattern(Context context)
  {
    java.text.DateFormat formatter = DateFormat.getDateFormat(context);
    return ((SimpleDateFormat)formatter).toLocalizedPattern();
  }

  public static String getLocalTimePattern(Context context)
  {
    java.text.DateFormat formatter = DateFormat.getTimeFormat(context);
    return ((SimpleDateFormat)formatter).toLocalizedPattern();
  }

  public static Date parseIsoDate(String input)
  {
    Date date = new Date();
    // The Z pattern letter is given a numeric offset, so a trailing UTC suffix is rewritten, e.g.
    // 10:00:00.000Z becomes 10:00:00.000+0000.
    if (input.endsWith("Z"))
      input = input.replace("Z", "+0000");
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    try
    {
      return sdf.parse(input);
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
    // On a parse failure the stack trace is printed and the time captured at entry is returned,
    // never null.
    return date;
  }

  public static Date parseDate(String input, String format)
  {
    Date date = new Date();
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(format);
    try
    {
      return sdf.parse(input);
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
    return date;
  }


  public static boolean isToday(long timestamp)
  {
    // Passes seconds first and milliseconds second, to match the scaling inside isSameDay.
    return isSameDay(timestamp, System.currentTimeMillis());
  }

  public static boolean isSameDay(long timestamp1, long timestamp2)
  {
    // Two instants match when their yyyyMMdd strings in the default zone are equal; timestamp1 is
    // in seconds, timestamp2 in milliseconds.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    formatter.setTimeZone(TimeZone.getDefault());
    String date1 = formatter.format(timestamp1 * 1000L);
    String date2 = formatter.format(timestamp2);
    return (date1.equalsIgnoreCase(date2));
  }


}
