/*
 * Unit tests of Tools' date and time conversions, needing no database or server. They cover day
 * stepping across month, year and leap-day borders, month lengths under the leap-year rule,
 * minutes to and from HH:mm, and the rejection of malformed times.
 */
package ConnectionHandling.app.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ToolsTest {

    private final Tools tools = new Tools();

    @Test
    void daysCrossMonthAndYearEnds() {
        // advanceDay returns an int, so the expected value is the number 20270101, not a string.
        assertEquals(20270101, Tools.advanceDay("20261231"));
        assertEquals("20240301", tools.nextday("20240229"));
        assertEquals("20260301", tools.nextday("20260228"));
        assertEquals("20261231", tools.prevday("20270101"));
        assertEquals("20240229", tools.prevday("20240301"));
    }

    @Test
    void monthLengthsFollowLeapYears() {
        assertEquals(29, Tools.getDaysofMonth(2, 2024));
        // 1900 is divisible by 100 but not by 400, so February has 28 days; 2000 is divisible by
        // 400, so it has 29.
        assertEquals(28, Tools.getDaysofMonth(2, 1900));
        assertEquals(29, Tools.getDaysofMonth(2, 2000));
        assertEquals(30, Tools.getDaysofMonth(11, 2026));
        assertEquals(31, Tools.getDaysofMonth(12, 2026));
    }

    @Test
    void timesConvertBothWays() throws IclockException {
        assertEquals(510, tools.parseTime("08:30"));
        assertEquals(545, tools.parseTime("9:05"));
        assertEquals("08:30", Tools.parseDBTime(510));
        assertEquals("-01:30", Tools.parseDBTime(-90));
        assertEquals("-01:30", Tools.parseDBTime("-90"));
        // Hours are not wrapped at 24: 1500 / 60 = 25 with remainder 0.
        assertEquals("25:00", tools.convertToTime("1500"));
        assertEquals("12.12.2026", Tools.parseDBDate("20261212"));
    }

    @Test
    void malformedTimeIsRejected() {
        // Each case breaks the pattern in a different way: no colon, one-digit minutes, hour 24,
        // minute 60, letters, an empty string and null.
        for (String time : new String[]{"", "0830", "8:5", "24:00", "08:60", "ab:cd", null}) {
            assertThrows(IclockException.class, () -> tools.parseTime(time), String.valueOf(time));
        }
    }
}
