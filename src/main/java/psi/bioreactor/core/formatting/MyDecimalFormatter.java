package psi.bioreactor.core.formatting;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A DecimalFormat that always writes a dot as the decimal separator, whatever the default locale.
 */
public class MyDecimalFormatter extends DecimalFormat {

  private static final long serialVersionUID = 1L;

  public MyDecimalFormatter(String pattern) {
    super(pattern, DecimalFormatSymbols.getInstance(Locale.US));
  }
}
