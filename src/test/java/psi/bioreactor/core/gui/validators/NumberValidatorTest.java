/*
 * Checks NumberValidator messages and parsing: when empty input passes, inclusive bounds, NaN as
 * an open bound, bound checks that follow a display format, bad formats, and the long and int
 * factories whose extreme bounds are shown as "?".
 */
package psi.bioreactor.core.gui.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NumberValidatorTest {

    @Test
    void emptyPassesOnlyWhenAllowed() {
        NumberValidator<Double> v = NumberValidator.createDouble(0, 10);
        // validate returns null for accepted input and a message otherwise; the empty-input
        // message appends the range info.
        assertEquals("Please enter a value: \nRange: 0-10", v.validate(""));
        v.setAllowEmpty(true);
        assertNull(v.validate(""));
        assertNull(v.getValue(""));
    }

    @Test
    void doubleRangeAndNaNBound() {
        NumberValidator<Double> v = NumberValidator.createDouble(0, 10);
        // Bounds are inclusive, so 10 passes with a maximum of 10.
        assertNull(v.validate("10"));
        assertEquals("Value must be <= 10", v.validate("10.5"));
        assertEquals("Value must be >= 0", v.validate("-0.1"));
        // getValue also accepts a comma as the decimal separator, so "2,5" parses to 2.5.
        assertEquals(2.5, v.getValue("2,5"));
        NumberValidator<Double> open = NumberValidator.createDouble(Double.NaN, 10);
        assertNull(open.validate("-1e9"));
        assertEquals("Range: ?-10", open.getInfoMsg());
        // bounds allow only noise below the digits the format shows
        NumberValidator<Double> fmt = NumberValidator.createDouble(0, 100, "0.0");
        assertEquals("Value must be <= 100.0", fmt.validate("100.1"));
        // With format "0.0", 100.0004 still shows as 100.0 and passes while 100.1 fails, and the
        // message prints the bound in that format.
        assertNull(fmt.validate("100.0004"));
        assertEquals("Value must be <= 100", NumberValidator.createDouble(0, 100, "0").validate("105"));
    }

    @Test
    void badFormat() {
        assertTrue(NumberValidator.createDouble(0, 10).validate("1x").startsWith("Bad number format"));
        // The long validator rejects a decimal fraction as a format error.
        assertTrue(NumberValidator.createLong(0, 10).validate("1.5").startsWith("Bad number format"));
    }

    @Test
    void longBranch() {
        NumberValidator<Long> v = NumberValidator.createLong(Short.MIN_VALUE, Short.MAX_VALUE);
        assertNull(v.validate("-32768"));
        assertEquals("Value must be <= 32767", v.validate("40000"));
        assertEquals("Value must be >= -32768", v.validate("-32769"));
        assertEquals(7L, v.getValue("7"));
        // A bound of Long.MAX_VALUE, like the Integer.MIN_VALUE lower bound below, counts as open
        // and is shown as "?".
        assertEquals("Range: 0-?", NumberValidator.createLong(0, Long.MAX_VALUE).getInfoMsg());
        assertEquals("Range: ?-5", NumberValidator.createInt(Integer.MIN_VALUE, 5).getInfoMsg());
    }
}
