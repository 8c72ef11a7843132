/*
 * RLS_87 variant that inherits its two-step init unchanged; its constructor only forwards the
 * adapter.
 */
package pl.pw.edek.ecu.rls;

import pl.pw.edek.adapter.CarAdapter;

public class RLSS90 extends RLS_87 {

    public RLSS90(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
