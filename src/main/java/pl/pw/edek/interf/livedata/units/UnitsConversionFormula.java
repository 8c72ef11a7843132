/*
 * Defines linear unit conversions of the form target = source * mull + off, each pairing a source
 * unit with its target unit.
 */
package pl.pw.edek.interf.livedata.units;

public enum UnitsConversionFormula {
    KM_TO_MILE(MeasurementUnit.KM, MeasurementUnit.MILES, 0.621371, 0),
    KMH_TO_MPH(MeasurementUnit.KMH, MeasurementUnit.MPH, 0.621371, 0),
    /**
     * For example, 100 °C gives 100 * 1.8 + 32 = 212 °F.
     */
    DEG_C_TO_DEG_F(MeasurementUnit.DEG_C, MeasurementUnit.DEG_F, 1.8, 32),
    HPA_TO_PSI(MeasurementUnit.HPA, MeasurementUnit.PSI, 0.0145037738, 0),
    BAR_TO_PSI(MeasurementUnit.BAR, MeasurementUnit.PSI, 14.503773773, 0);

    private MeasurementUnit srcUnit;
    private MeasurementUnit trgUnit;
    private double off;
    private double mull;

    /**
     * Arguments come as mull then off, which is the order the constants above use.
     */
    UnitsConversionFormula(MeasurementUnit srcUnit, MeasurementUnit trgUnit, double mull, double off) {
        this.srcUnit = srcUnit;
        this.trgUnit = trgUnit;
        this.off = off;
        this.mull = mull;
    }

    public MeasurementUnit getSrcUnit() {
        return srcUnit;
    }

    public MeasurementUnit getTrgUnit() {
        return trgUnit;
    }

    public double convert(double b) {
        return b * mull + off;
    }
}
