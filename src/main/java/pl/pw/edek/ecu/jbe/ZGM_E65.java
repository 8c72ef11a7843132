/*
 * Relies wholly on D_ZGM; this class registers no jobs of its own.
 */
package pl.pw.edek.ecu.jbe;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_ZGM;

public class ZGM_E65 extends D_ZGM {
	public ZGM_E65(CarAdapter carAdapter) {
		super(carAdapter);
	}
}
