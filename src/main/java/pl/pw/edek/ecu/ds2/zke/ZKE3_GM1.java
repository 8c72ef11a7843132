/*
 * Passes the car adapter to ZKE_DS2 and adds nothing else.
 */
package pl.pw.edek.ecu.ds2.zke;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ds2.ZKE_DS2;

public class ZKE3_GM1 extends ZKE_DS2 {
    public ZKE3_GM1(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
