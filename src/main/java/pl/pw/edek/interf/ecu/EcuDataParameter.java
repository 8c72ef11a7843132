/*
 * Describes one live-data value: key, name, type, unit, and a printf format that defaults to one
 * decimal.
 */
package pl.pw.edek.interf.ecu;

import pl.pw.edek.interf.livedata.units.MeasurementUnit;

public interface EcuDataParameter {
    String DEFAULT_DECIMAL_FORMAT = "%.1f";

    String getKey();

    String getName();

    default String getFormat() {
        return DEFAULT_DECIMAL_FORMAT;
    }

    LiveDataType getType();

    MeasurementUnit getUnit();
}
