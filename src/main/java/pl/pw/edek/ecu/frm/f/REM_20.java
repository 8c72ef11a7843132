package pl.pw.edek.ecu.frm.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_FRM;

/**
 * Adds nothing to G_FRM; all behaviour comes from the parent.
 */
public class REM_20 extends G_FRM {
    public REM_20(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
