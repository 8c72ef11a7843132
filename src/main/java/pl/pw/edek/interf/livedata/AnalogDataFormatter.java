/*
 * Formats only the scaled value with two to four fraction digits, using the default locale's
 * separator: 1.5 gives 1.50 and 0.123456 gives 0.1235.
 */
package pl.pw.edek.interf.livedata;

import java.text.DecimalFormat;

public class AnalogDataFormatter implements LiveDataFormatter {

    private DecimalFormat df = new DecimalFormat("0.00");

    public AnalogDataFormatter() {
        df.setMaximumFractionDigits(4);
    }

    @Override
    public String format(int rawData, double value) {
        return df.format(value);
    }

}
