/*
 * Supplies E-series power-management requests and parsing for both fields. Field 1 yields mileage
 * at the last battery replacement, and field 2 yields capacity, state of health and state of
 * charge. Each parse method creates a fresh data object, fills it from specs through PMHelper and
 * returns it. Each parse expects the reply to its matching request.
 */
package pl.pw.edek.interf.ecu.pm;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * PM implementation for E series sharing the same commands.
 */
public interface ESeriesPmHandler extends PowerManagementHandler {
    int OM_F2_OFS = 6;

    LiveDataSpecification FLD2_CAP = new AnalogValueSpec(((byte) 0), NumberType.UINT_8, OM_F2_OFS, 1, 0);
    /**
     * Unlike the other field 2 specs, this one uses a signed type, so a negative extraction such
     * as -10 makes setSoh store 110.
     */
    LiveDataSpecification FLD2_SOH = new AnalogValueSpec(((byte) 0), NumberType.SINT_8, OM_F2_OFS + 1, 0.39062, 0);
    LiveDataSpecification FLD2_SOC = new AnalogValueSpec(((byte) 0), NumberType.UINT_8, OM_F2_OFS + 2, 0.39062, 0);


    /**
     * Field 1 mileage is taken at fixed position 43, independent of the field 2 offset.
     */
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
        // Health is inverted: an extracted 25 is stored as 75.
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
