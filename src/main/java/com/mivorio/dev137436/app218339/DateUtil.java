package com.mivorio.dev137436.app218339;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates stored as "yyyy-MM-dd HH:mm:ss" in UTC, so that their strings sort like the dates.
 */
public final class DateUtil
{
    private static SimpleDateFormat format()
    {
        // A new format per call, because SimpleDateFormat is not thread-safe and a shared one
        // could garble concurrent results.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // UTC keeps the strings independent of the device's zone, so they still sort like the
        // dates.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentDateString()
    {
        return format().format(new Date());
    }

    /**
     * Returns null when the string is not in the stored format.
     */
    public static Date parseDate(final String date)
    {
        try
        {
            // Lenient by default, so out-of-range fields roll over instead of failing; text after
            // a matching date is ignored.
            return format().parse(date);
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
