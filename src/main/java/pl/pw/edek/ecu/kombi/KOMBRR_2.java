/*
 * Adds nothing to KOMBRR; the constructor only forwards the adapter.
 */
package pl.pw.edek.ecu.kombi;

import pl.pw.edek.adapter.CarAdapter;

public class KOMBRR_2 extends KOMBRR {
	
	public KOMBRR_2(CarAdapter carAdapter) {
		super(carAdapter);
	}

}
