/*
 * Computes the length of a stay in days from text dates and returns it as a string.
 */
package splg.data.falldaten;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class Aufenthaltsdauer {
    /**
     * Days from entry to exit (yyyyMMdd, further characters ignored) less the whole days of the
     * leave, which is given in hours; never below 0. "" when a date or the leave cannot be read.
     */
    public static String get(String ed, String austritt, String urlaub) {
        try {
            DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd");
            // Entry 20240101 and exit 20240111 give 10 days, and a leave of 50 hours takes off 2,
            // leaving 8.
            long tage = ChronoUnit.DAYS.between(LocalDate.parse(ed.substring(0, 8), format), LocalDate.parse(austritt.substring(0, 8), format));
            // Integer division drops part days, so a leave under 24 hours takes nothing off.
            tage -= Long.parseLong(urlaub.trim()) / 24;
            return Long.toString(Math.max(tage, 0));
        } catch (RuntimeException e) {
            return "";
        }
    }
}
