package pl.pw.edek.ecu.frm.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_FRM;

/**
 * Adds nothing to G_FRM; all behaviour comes from the parent.
 */
public class FRM3 extends G_FRM {
    public FRM3(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
