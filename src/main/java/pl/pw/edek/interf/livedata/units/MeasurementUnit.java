/*
 * Lists measurement units, each with a display label and the units set it belongs to. toString
 * returns the label, and ofNullable looks a unit up by its constant name.
 */
package pl.pw.edek.interf.livedata.units;

public enum MeasurementUnit {
    NONE("-"),
    EMPTY(""),
    LO_HI("0/1"),
    RPM("rpm"),
    MM("mm"),
    KM("km"),
    MILES("miles", UnitsSet.UK),
    KMH("km/h"),
    MPH("mph", UnitsSet.UK),
    L100KM("l/100km"),
    LH("l/h"),
    LTR("l"),
    LTRU("ul"),
    MPG("mpg", UnitsSet.UK),
    DEG_C("\u00B0C"),
    DEG("\u00B0"),
    DEG_F("\u00B0F", UnitsSet.US),
    HPA("hPa"),
    PSI("PSI", UnitsSet.US),
    GRAM("g"),
    KG("kg"),
    MG("mg"),
    PPM("ppm"),
    BAR("bar"),
    MG_STK("mg/stk"),
    MM3("mm\u00B3"),
    SEC("s"),
    MSEC("ms"),
    USEC("\u00B5s"),
    KGH("kg/h"),
    VOLT("V"),
    MVOLT("mV"),
    OHM("OHM"),
    AMPERE("A"),
    PCT("%"),
    WATT("W"),
    AH("Ah"),
    NM("Nm"),
    HOUR("h");

    private String label;
    private UnitsSet unitsSet;

    /**
     * Units built with this constructor belong to EUR, which UnitsConverter compares with the
     * requested set to decide whether to convert.
     */
    MeasurementUnit(String label) {
        this.label = label;
        this.unitsSet = UnitsSet.EUR;
    }

    MeasurementUnit(String label, UnitsSet unitsSet) {
        this.label = label;
        this.unitsSet = unitsSet;
    }

    public String getLabel() {
        return label;
    }

    public UnitsSet getUnitsSet() {
        return unitsSet;
    }

    /**
     * Matches the exact constant name, so "KMH" is found but "km/h" is not. Unlike valueOf, it
     * returns null instead of throwing when nothing matches.
     */
    public static MeasurementUnit ofNullable(String value) {
        for (MeasurementUnit unit : values()) {
            if (unit.name().equals(value))
                return unit;
        }
        return null;
    }

    public String toString() {
        return label;
    }

}
