/*
 * Brings numeric text into one form so that numbers written differently compare equal.
 */
package splg.data.falldaten;

import java.math.BigDecimal;

public class Normalize {
    /**
     * A number loses its leading zeros and a zero fraction: "040" and "40.0" give "40". Anything
     * else is returned as it is.
     */
    public static String number(String s) {
        // Signs, exponents and blanks do not match the pattern, so "-4" and " 4" come back
        // unchanged.
        if (!s.matches("\\d+(\\.\\d+)?")) {
            return s;
        }
        BigDecimal value = new BigDecimal(s);
        // "0.00" has signum 0 and gives "0"; "1.50" keeps a non-zero fraction and comes back as
        // "1.50".
        if (value.signum() == 0 || value.stripTrailingZeros().scale() <= 0) {
            return value.toBigInteger().toString();
        }
        return value.toPlainString();
    }
}
