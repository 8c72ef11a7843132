/*
 * Keeps all the D71N47C0 live-data overrides and changes only the fault-code file name, to
 * D71N47C0.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import pl.pw.edek.adapter.CarAdapter;

/**
 * N47 Diesel. 7.1 D variant
 */
public class D71N47D0 extends D71N47C0 {

    public D71N47D0(CarAdapter adapter) {
        super(adapter);
    }

    @Override
    protected String getFaultCodesFileName() {
        return "D71N47C0";
    }

}
