/*
 * Holds the multiplier from megapascals to bars: 1 MPa equals 10 bar.
 */
package pl.pw.edek.interf.livedata.units;

public class UnitConversionFactors {
    public static double MPA_TO_BAR = 10;
}
