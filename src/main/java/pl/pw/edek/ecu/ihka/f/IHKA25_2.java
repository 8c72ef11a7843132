/*
 * Reuses IHKA25's live-data commands and service function, adding nothing.
 */
package pl.pw.edek.ecu.ihka.f;

import pl.pw.edek.adapter.CarAdapter;

public class IHKA25_2 extends IHKA25 {

	public IHKA25_2(CarAdapter carAdapter) {
		super(carAdapter);
	}

}
