package pl.pw.edek.ecu.ihka;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_KLIMA;

/**
 * Adds nothing to D_KLIMA; all behaviour comes from the parent.
 */
public class IHKA82E extends D_KLIMA {
    public IHKA82E(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
