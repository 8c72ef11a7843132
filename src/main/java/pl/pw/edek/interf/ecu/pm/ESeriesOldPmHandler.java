/*
 * Supplies the older E-series power-management protocol. Only field 2 (capacity, state of health,
 * state of charge) is offered. Field 1 is reported unsupported, so the throwing
 * PowerManagementHandler defaults stay in place for it. The field 2 request is fixed bytes, and
 * parseField2Response reads its three values from the reply through PMHelper.
 */
package pl.pw.edek.interf.ecu.pm;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * PM implementation for E series sharing the 'old' commands.
 */
public interface ESeriesOldPmHandler extends PowerManagementHandler {
    /**
     * Base position of field 2 values; the specs use it, it plus one and it plus two.
     */
    int OLD_PM_F2_OFS = 6;

    LiveDataSpecification OLD_FLD2_CAP = new AnalogValueSpec(((byte) 0), NumberType.UINT_8, OLD_PM_F2_OFS, 1, 0);
    LiveDataSpecification OLD_FLD2_SOH = new AnalogValueSpec(((byte) 0), NumberType.UINT_8, OLD_PM_F2_OFS + 1, 1.024, -100);
    LiveDataSpecification OLD_FLD2_SOC = new AnalogValueSpec(((byte) 0), NumberType.UINT_8, OLD_PM_F2_OFS + 2, 0.39062, 0);

    @Override
    default byte[] getPmField2Request() {
        return HexString.toBytes("22 40 23");
    }

    @Override
    default PowerManagementField2Data parseField2Response(byte[] resp) {
        PowerManagementField2Data f = new PowerManagementField2Data();
        f.setCapacity(PMHelper.extract(OLD_FLD2_CAP, resp));
        // Stored health is 100 minus the extracted value: an extracted 20 gives 80.
        f.setSoh(100d - PMHelper.extract(OLD_FLD2_SOH, resp));
        f.setSoc(PMHelper.extract(OLD_FLD2_SOC, resp));
        return f;
    }

    @Override
    default boolean isPowerManagementField1Supported() {
        return false;
    }

    @Override
    default boolean isPowerManagementField2Supported() {
        return true;
    }
}
