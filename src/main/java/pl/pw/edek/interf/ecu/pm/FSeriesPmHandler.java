/*
 * Supplies F-series power-management requests and parsing for both fields. Field 1 yields mileage
 * at the last battery replacement, and field 2 yields capacity, state of health and state of
 * charge. The parse methods build fresh data objects from specs through PMHelper. The request
 * bytes match the E-series handler, but the field 2 specs use a factor of 1 instead of fractional
 * scales.
 */
package pl.pw.edek.interf.ecu.pm;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * PM implementation for F series sharing the same commands.
 */
public interface FSeriesPmHandler extends PowerManagementHandler {
    int PM_F2_OFS = 6;

    LiveDataSpecification FLD2_CAP = new AnalogValueSpec(((byte) 0), NumberType.UINT_8, PM_F2_OFS, 1, 0);
    /**
     * Passes -128 as its last argument, unlike the capacity and charge specs, which pass 0.
     */
    LiveDataSpecification FLD2_SOH = new AnalogValueSpec(((byte) 0), NumberType.UINT_8, PM_F2_OFS + 1, 1, -128);
    LiveDataSpecification FLD2_SOC = new AnalogValueSpec(((byte) 0), NumberType.UINT_8, PM_F2_OFS + 2, 1, 0);

    LiveDataSpecification FLD1_KM_ON_BAT_REPL_1 = new AnalogValueSpec(((byte) 0), NumberType.UINT_16, 43, 10, 0);

    @Override
    default byte[] getPmField1Request() {
        return HexString.toBytes("22 40 22");
    }

    @Override
    default byte[] getPmField2Request() {
        return HexString.toBytes("22 40 23");
    }

    @Override
    default PowerManagementField1Data parseField1Response(byte[] resp) {
        PowerManagementField1Data f = new PowerManagementField1Data();
        f.setMileageOnLastBatteryReplacement(PMHelper.extract(FLD1_KM_ON_BAT_REPL_1, resp));
        return f;
    }

    @Override
    default PowerManagementField2Data parseField2Response(byte[] resp) {
        PowerManagementField2Data f = new PowerManagementField2Data();
        f.setCapacity(PMHelper.extract(FLD2_CAP, resp));
        // Stored health is 100 minus the extracted value: an extracted 10 gives 90.
        f.setSoh(100d - PMHelper.extract(FLD2_SOH, resp));
        f.setSoc(PMHelper.extract(FLD2_SOC, resp));
        return f;
    }

    @Override
    default boolean isPowerManagementField1Supported() {
        return true;
    }

    @Override
    default boolean isPowerManagementField2Supported() {
        return true;
    }
}
