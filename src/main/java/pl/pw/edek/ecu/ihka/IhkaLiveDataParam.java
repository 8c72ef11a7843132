/*
 * Names five live values (evaporator and heat exchanger temperatures, refrigerant pressure,
 * compressor PWM) as EcuDataParameter constants, each fixed to a resource key, a unit and a value
 * type. The key doubles as the identity returned by getKey and the lookup into the LIVE_DATA
 * bundle.
 */
package pl.pw.edek.ecu.ihka;

import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.resources.ResourceBundles;

/**
 * One key set is shared by all IHKA variants, and each variant registers commands only for the
 * constants it reads.
 */
public enum IhkaLiveDataParam implements EcuDataParameter
{
    EvaporatorTemperature("ihka.evaporator.temperature", MeasurementUnit.DEG_C, LiveDataType.NUMBER),
    HeatExchangerTemperatureLeft("ihka.heat.exchanger.temperature.left", MeasurementUnit.DEG_C, LiveDataType.NUMBER),
    HeatExchangerTemperatureRight("ihka.heat.exchanger.temperature.right", MeasurementUnit.DEG_C, LiveDataType.NUMBER),
    RefrigerantPressure("ihka.refrigerant.pressure", MeasurementUnit.BAR, LiveDataType.NUMBER),
    RefrigerantCompressorPwm("ihka.refrigerant.compressor.pwm", MeasurementUnit.PCT, LiveDataType.NUMBER);

    private static final ResourceBundles BUNDLE = ResourceBundles.LIVE_DATA;

    /**
     * Set only in the constructor and never changed afterwards, so each constant's key, unit and
     * type are fixed for the run.
     */
    private String key;
    private MeasurementUnit unit;
    private LiveDataType type;

    private IhkaLiveDataParam(String key, MeasurementUnit unit, LiveDataType type)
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
        // Resolved on every call rather than stored, so the shown name always follows the bundle's
        // current text for the key.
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
