/*
 * Reuses every live-data mapping and setting of MSS52DS0 unchanged.
 */
package pl.pw.edek.ecu.dme.ms;

import pl.pw.edek.adapter.CarAdapter;

public class MSS52DS1 extends MSS52DS0 {
	
	public MSS52DS1(CarAdapter carAdapter) {
		super(carAdapter);
	}
}
