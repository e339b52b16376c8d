package com.quadarix.core;

import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting facilities for QuadaRix.
 */
final class DateFormats {

    /**
     * Insertion order sets the order parseDate tries the formats: RFC, ISO8601, UTC, then YMD. The
     * first one that parses wins. These instances are shared by every call, and each call sets
     * their time zone again before use.
     */
    private static final LinkedHashMap<String, SimpleDateFormat> formats;

    static {
        formats = new LinkedHashMap<>(4); // We have 4 formats, no need for default size.
        // Format used in HTTP headers.
        formats.put("RFC", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
        // The XXX time zone pattern is only used from API 24 (N) and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before API 24 the offset is written with the Z pattern, as in +0000. From API 24 on,
            // XXX gives the ISO 8601 form with a colon, as in +00:00.
            formats.put("ISO8601", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US));
        } else {
            formats.put("ISO8601", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US));
        }
        formats.put("UTC", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS z", Locale.US));
        formats.put("YMD", new SimpleDateFormat("yyyy-MM-dd", Locale.US));
    }

    /**
     * Parse a date string, iteratively attempting all supported formats before returning
     * either a parsed date or null if all formats failed to parse.
     *
     * @param dateString the date string to parse.
     * @return a parsed date instance if one of the supported formats can parse the
     *         date string.
     */
    static Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }

        Date result = null;
        for (String id : formats.keySet()) {
            // A format that throws moves the loop on to the next format. Only a successful parse
            // ends the loop early.
            try {
                SimpleDateFormat format = formats.get(id);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                result = format.parse(dateString);
                break; // We got the first that worked.
            } catch (NumberFormatException | ParseException | ArrayIndexOutOfBoundsException ignored) {
            }
        }
        // This is null when every format fails.
        return result;
    }

    /**
     * Format a date into a string representation that QuadaRix understands, as
     * is configured in {@link #formats}.
     *
     * @param date     the date instance to be formatted.
     * @param formatId the format identifier, has to match the IDs in
     *                 {@link #formats}.
     * @return a string representation of the date in the given format.
     */
    static String formatDate(Date date, String formatId) {

        // An unknown format id gives null instead of throwing.
        SimpleDateFormat format = formats.get(formatId);
        if (format == null) {
            return null;
        }

        // Leniency stays off on the shared instance, so later parseDate calls with this format
        // also parse strictly.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    static String formatRfc(long timestamp) {
        SimpleDateFormat format = formats.get("RFC");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    static String currentIsoTimestamp() {
        SimpleDateFormat format = formats.get("ISO8601");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis()));
    }
}
