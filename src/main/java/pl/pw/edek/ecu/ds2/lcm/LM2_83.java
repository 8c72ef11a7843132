/*
 * Passes the car adapter to LCM_DS2 and adds nothing else.
 */
package pl.pw.edek.ecu.ds2.lcm;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.LCM_DS2;

public class LM2_83 extends LCM_DS2 {
    public LM2_83(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
