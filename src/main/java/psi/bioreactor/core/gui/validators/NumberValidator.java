/*
 * Checks text typed into a field against a numeric range and converts it to a number, for Double,
 * Long and Integer bounds. A static factory fixes the bounds, and the class of the min bound then
 * picks the parse and compare path in validate, getValue and getInfoMsg. validate returns null
 * when the input is accepted and otherwise returns the message to show. An empty input passes only
 * after setAllowEmpty(true).
 */
package psi.bioreactor.core.gui.validators;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.utils.NumberParser;

public class NumberValidator<N extends Number> extends Validator {

    public static final int NUM_DOUBLE = 0;
    public static final int NUM_LONG = 1;
    /**
     * The lower bound; its runtime class picks the numeric branch, so min must be set and non-null
     * before validate, getValue or getInfoMsg runs.
     */
    private N min;
    private N max;
    private String fmtStr;
    /**
     * The length of fmtStr, or 8 when there is none; it is passed as the third argument of
     * Value.valuesCompare for double bounds.
     */
    private int precision;
    private boolean allowEmpty;

    public static final NumberValidator<Double> createDouble(double min, double max) {
        return new NumberValidator<Double>(min, max, null);
    }

    public static final NumberValidator<Double> createDouble(double min, double max, String fmtStr) {
        return new NumberValidator<Double>(min, max, fmtStr);
    }

    public static final NumberValidator<Long> createLong(long min, long max) {
        return new NumberValidator<Long>(min, max, null);
    }

    public static final NumberValidator<Integer> createInt(int min, int max) {
        return new NumberValidator<Integer>(min, max, null);
    }

    public static final <X extends Number> NumberValidator<X> createNumber(X min, X max) {
        return new NumberValidator<X>(min, max, null);
    }

    /**
     * Protected so that instances come from the typed factories, which box the primitive bounds
     * into N.
     */
    protected NumberValidator(N min, N max, String fmtStr) {
        setRange(min, max);
        precision = fmtStr == null ? 8 : fmtStr.length();
        this.fmtStr = fmtStr;
    }

    public void setAllowEmpty(boolean allowEmptyP) {
        allowEmpty = allowEmptyP;
    }

    private void setRange(N min, N max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String validate(String s) {
        try {
            // The empty message adds the range text, for example "Range: 0-100".
            if (s == null || s.isEmpty()) {
                if (allowEmpty) {
                    return null;
                } else {
                    return "Please enter a value: \n" + getInfoMsg();
                }
            } else {
                // Only Double bounds take this branch; Long, Integer and any other Number go
                // through the long branch, which compares using longValue().
                if (Double.class.isAssignableFrom(getMin().getClass())) {
                    double d = NumberParser.parseDouble(s);
                    MyDecimalFormatter fmt = new MyDecimalFormatter(fmtStr == null ? "0.#####" : fmtStr);
                    // A NaN bound turns off its side of the check, so createDouble(0, Double.NaN)
                    // sets a lower limit only. With bounds 0 to 100, "150" compares greater than
                    // 100 and gives "Value must be <= 100".
                    if (!Double.isNaN(getMax().doubleValue()) && Value.valuesCompare(d, getMax().doubleValue(), precision) > 0) {
                        return "Value must be <= " + fmt.format(getMax().doubleValue());
                    }
                    if (!Double.isNaN(getMin().doubleValue()) && Value.valuesCompare(d, getMin().doubleValue(), precision) < 0) {
                        return "Value must be >= " + fmt.format(getMin().doubleValue());
                    }
                    return null;
                } else {
                    long d = NumberParser.parseLong(s);
                    if (d > getMax().longValue()) {
                        return "Value must be <= " + getMax().longValue();
                    }
                    if (d < getMin().longValue()) {
                        return "Value must be >= " + getMin().longValue();
                    }
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return "Bad number format: " + e.getMessage();
        }
    }

    @Override
    public N getValue(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        } else {
            if (Double.class.isAssignableFrom(getMin().getClass())) {
                Double d = NumberParser.parseDouble(s);
                // Unchecked casts; they hold because the branch chosen matches the class N was
                // built with.
                return (N) d;
            } else if (Long.class.isAssignableFrom(getMin().getClass())) {
                Long l = NumberParser.parseLong(s);
                return (N) l;
            } else if (Integer.class.isAssignableFrom(getMin().getClass())) {
                Integer i = NumberParser.parseInt(s);
                return (N) i;
            } else {
                // Bounds of any other Number type give no value here.
                return null;
            }
        }
    }

    @Override
    public String getInfoMsg() {
        MyDecimalFormatter fmt = new MyDecimalFormatter(fmtStr == null ? "0.#####" : fmtStr);
        String minStr = "?";
        String maxStr = "?";
        // "?" marks an open bound, meaning NaN for doubles or the type's MIN/MAX_VALUE for
        // integers, so createInt(0, Integer.MAX_VALUE) reads "Range: 0-?".
        if (Double.class.isAssignableFrom(getMin().getClass())) {
            double minN = getMin().doubleValue();
            double maxN = getMax().doubleValue();
            minStr = Double.isNaN(minN) ? "?" : fmt.format(minN);
            maxStr = Double.isNaN(maxN) ? "?" : fmt.format(maxN);
        } else if (Long.class.isAssignableFrom(getMin().getClass())) {
            long minN = getMin().longValue();
            long maxN = getMax().longValue();
            minStr = Long.MIN_VALUE == minN ? "?" : Long.toString(minN);
            maxStr = Long.MAX_VALUE == maxN ? "?" : Long.toString(maxN);
        } else if (Integer.class.isAssignableFrom(getMin().getClass())) {
            int minN = getMin().intValue();
            int maxN = getMax().intValue();
            minStr = Integer.MIN_VALUE == minN ? "?" : Integer.toString(minN);
            maxStr = Integer.MAX_VALUE == maxN ? "?" : Integer.toString(maxN);
        }
        return "Range: " + minStr + "-" + maxStr;
    }

    /**
     * @return the min
     */
    public N getMin() {
        return min;
    }

    /**
     * @return the max
     */
    public N getMax() {
        return max;
    }

    @Override
    public String toString() {
        return min + "-" + max;
    }
}
