package pl.pw.edek.interf.livedata.units;

/**
 * A value together with the unit it is expressed in, as returned by UnitsConverter.
 */
public class ConversionResult {

    private final double value;
    private final MeasurementUnit unit;

    public ConversionResult(double value, MeasurementUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }
}
