/*
 * Variant of the N63TU_R0 controller that reports itself as MOTOR_2, drops the battery
 * registration function and reads fault codes under the N63TU_R0 name.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class N63TU_L0 extends N63TU_R0 {
    public N63TU_L0(final CarAdapter adapter) {
        super(adapter);
        unregisterServiceFunction(Ecu.JobRequestType.SF_BATTERY_REGISTRATION);
    }

    @Override
    public EcuType getEcuType() {
        return EcuType.MOTOR_2;
    }

    @Override
    public byte getEcuAddr() {
        // The address is taken from the type, so changing getEcuType also moves the address.
        return getEcuType().getEcuAddress();
    }

    @Override
    protected String getFaultCodesFileName() {
        return "N63TU_R0";
    }
}
