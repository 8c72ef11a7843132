/*
 * Inherits all D71N47A0 behaviour and overrides only the fault-code file name, which it sets to
 * D71N47A0.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import pl.pw.edek.adapter.CarAdapter;

/**
 * N47 Diesel.
 */
public class D71N47B0 extends D71N47A0 {

    public D71N47B0(CarAdapter adapter) {
        super(adapter);
    }

    @Override
    protected String getFaultCodesFileName() {
        return "D71N47A0";
    }
}
