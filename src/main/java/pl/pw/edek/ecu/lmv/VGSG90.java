/*
 * Reuses VGSG70 unchanged: same service functions, commands and live-data map.
 */
package pl.pw.edek.ecu.lmv;

import pl.pw.edek.adapter.CarAdapter;

public class VGSG90 extends VGSG70 {

	public VGSG90(CarAdapter myCarAdapter) {
		super(myCarAdapter);
	}
	
}
