/*
 * Reuses all of IHKA01's live-data commands and its registered service function.
 */
package pl.pw.edek.ecu.ihka.f;

import pl.pw.edek.adapter.CarAdapter;

public class IHKA_F15 extends IHKA01 {
	public IHKA_F15(CarAdapter carAdapter) {
		super(carAdapter);
	}
}
