/*
 * Reuses N63TU_R0 as it is, except for the fault-code file name.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N63PetrolEngine;

public class S63TU_R0 extends N63TU_R0 implements N63PetrolEngine {
    public S63TU_R0(final CarAdapter adapter) {
        super(adapter);
    }

    @Override
    protected String getFaultCodesFileName() {
        // getClass() gives the runtime class, so this yields "S63TU_R0" here, or a subclass's own
        // name.
        return super.getClass().getSimpleName();
    }
}
