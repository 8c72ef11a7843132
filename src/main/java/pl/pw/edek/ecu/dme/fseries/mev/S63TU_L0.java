/*
 * Another N63TU_R0 variant that reports MOTOR_2, with battery registration removed and fault codes
 * read under the N63TU_R0 name.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class S63TU_L0 extends N63TU_R0 {

    public S63TU_L0(final CarAdapter adapter) {
        super(adapter);
        // Comes after super(adapter), because Java runs the parent constructor first.
        unregisterServiceFunction(Ecu.JobRequestType.SF_BATTERY_REGISTRATION);
    }

    @Override
    public EcuType getEcuType() {
        return EcuType.MOTOR_2;
    }

    @Override
    public byte getEcuAddr() {
        return getEcuType().getEcuAddress();
    }

    @Override
    protected String getFaultCodesFileName() {
        return "N63TU_R0";
    }
}
