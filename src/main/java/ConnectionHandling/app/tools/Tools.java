package ConnectionHandling.app.tools;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Date and time conversions between the terminals, the app and the database: dates are stored as
 * yyyyMMdd, times as minutes since midnight.
 */
public class Tools {

    /**
     * yyyyMMdd. Parsing is strict, so an impossible day such as "20260230" throws
     * DateTimeParseException.
     */
    private static final DateTimeFormatter DBDATE = DateTimeFormatter.BASIC_ISO_DATE;

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String getTimeStamp() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; it uses the JVM's
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** "08:30" gives 510, the minutes since midnight. */
    public int parseTime(String time) throws IclockException {
        // Hours take one or two digits from 0 to 23, minutes exactly two. "9:05" gives 545, while
        // "0830", "8:5" and "24:00" are rejected.
        if (time == null || !time.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]")) {
            throw new IclockException("Invalid time value received: " + time);
        }
        int pos = time.indexOf(':');
        return Integer.parseInt(time.substring(0, pos)) * 60 + Integer.parseInt(time.substring(pos + 1));
    }

    /** "20261212" gives "12.12.2026". */
    public static String parseDBDate(String date) {
        // No check: a string shorter than 8 characters throws StringIndexOutOfBoundsException.
        return date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(0, 4);
    }

    /** Minutes as the tables hold them ("510", "-90", "7.5") as HH:mm. */
    public static String parseDBTime(String minutes) {
        // Null or blank reads as 0, which gives "00:00".
        if (minutes == null || minutes.trim().isEmpty()) {
            return parseDBTime(0);
        }
        // Fractions round half up: "7.5" gives 8 minutes, which is "00:08". Non-numbers throw
        // NumberFormatException.
        return parseDBTime(Math.round(Double.parseDouble(minutes.trim())));
    }

    /** 510 gives "08:30", -90 gives "-01:30". */
    public static String parseDBTime(long minutes) {
        String sign = minutes < 0 ? "-" : "";
        long value = Math.abs(minutes);
        // Hours do not wrap at 24: 1500 gives "25:00".
        return String.format("%s%02d:%02d", sign, value / 60, value % 60);
    }

    /** The day after a yyyyMMdd date, as a number: "20261231" gives 20270101. */
    public static int advanceDay(String date) {
        return Integer.parseInt(new Tools().nextday(date));
    }

    public static int getDaysofMonth(int month, int year) {
        // The month must be 1 to 12, otherwise DateTimeException; February has 29 days in 2000 and
        // 28 in 1900.
        return YearMonth.of(year, month).lengthOfMonth();
    }

    /** The day after a yyyyMMdd date, as yyyyMMdd. */
    public String nextday(String date) {
        return LocalDate.parse(date, DBDATE).plusDays(1).format(DBDATE);
    }

    /** The day before a yyyyMMdd date, as yyyyMMdd. */
    public String prevday(String date) {
        return LocalDate.parse(date, DBDATE).minusDays(1).format(DBDATE);
    }

    /** Minutes as the tables hold them, as HH:mm (see parseDBTime). */
    public String convertToTime(String minutes) {
        return parseDBTime(minutes);
    }
}
