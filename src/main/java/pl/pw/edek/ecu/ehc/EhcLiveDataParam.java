/*
 * Enumerates the height-control live-data parameters that the ECU classes use as map keys and
 * request entries. Each constant carries a resource key, a measurement unit and a data type. Level
 * sensors are numbers in millimetres. Valves, drain valve and compressor are booleans with a
 * low/high unit.
 */
package pl.pw.edek.ecu.ehc;

import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.resources.ResourceBundles;

public enum EhcLiveDataParam implements EcuDataParameter
{
    EhcLevelSensorFL("ehc.level.sensor.fl", MeasurementUnit.MM, LiveDataType.NUMBER),
    EhcLevelSensorFR("ehc.level.sensor.fr", MeasurementUnit.MM, LiveDataType.NUMBER),
    EhcLevelSensorRL("ehc.level.sensor.rl", MeasurementUnit.MM, LiveDataType.NUMBER),
    EhcLevelSensorRR("ehc.level.sensor.rr", MeasurementUnit.MM, LiveDataType.NUMBER),
    EhcValveFL("ehc.valve.fl", MeasurementUnit.LO_HI, LiveDataType.BOOLEAN),
    EhcValveFR("ehc.valve.fr", MeasurementUnit.LO_HI, LiveDataType.BOOLEAN),
    EhcValveRL("ehc.valve.rl", MeasurementUnit.LO_HI, LiveDataType.BOOLEAN),
    EhcValveRR("ehc.valve.rr", MeasurementUnit.LO_HI, LiveDataType.BOOLEAN),
    EhcDrainValve("ehc.drain.valve", MeasurementUnit.LO_HI, LiveDataType.BOOLEAN),
    EhcCompressor("ehc.compressor", MeasurementUnit.LO_HI, LiveDataType.BOOLEAN);

    private static final ResourceBundles BUNDLE = ResourceBundles.LIVE_DATA;

    private String key;
    private MeasurementUnit unit;
    private LiveDataType type;

    private EhcLiveDataParam(String key, MeasurementUnit unit, LiveDataType type)
    {
        this.key = key;
        this.unit = unit;
        this.type = type;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public String getName()
    {
        // Resolves the display name from the live-data bundle by key on each call instead of
        // storing it, so the text lives only in the bundle while getKey stays fixed.
        return BUNDLE.getString(key);
    }

    @Override
    public MeasurementUnit getUnit()
    {
        return unit;
    }

    @Override
    public LiveDataType getType()
    {
        return type;
    }

}
