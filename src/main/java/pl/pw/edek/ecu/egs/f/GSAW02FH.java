/*
 * G_EGS subclass that registers no service functions of its own.
 */
package pl.pw.edek.ecu.egs.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_EGS;

public class GSAW02FH  extends G_EGS {

    public GSAW02FH(CarAdapter adapter) {
        super(adapter);
    }
}
