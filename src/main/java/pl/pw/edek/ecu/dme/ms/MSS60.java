/*
 * Reuses all of MS_S65 and only overrides the cylinder count, returning 8.
 */
package pl.pw.edek.ecu.dme.ms;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.S65PetrolEngine;

public class MSS60 extends MS_S65 implements S65PetrolEngine {

	public MSS60( CarAdapter carAdapter ) {
		super( carAdapter );
	}

	@Override
	public int getNoOfCylinders() {
		return 8;
	}
}
