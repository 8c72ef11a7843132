/*
 * Passes the adapter to D_ZGM and registers nothing of its own.
 */
package pl.pw.edek.ecu.jbe;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_ZGM;

public class SPEG56 extends D_ZGM {
	public SPEG56(CarAdapter carAdapter) {
		super(carAdapter);
	}
}
