/*
 * Adds nothing to D_VGSG; construction only passes the adapter upward.
 */
package pl.pw.edek.ecu.lmv;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_VGSG;

public class LMVR60 extends D_VGSG {

	public LMVR60(CarAdapter myCarAdapter) {
		super(myCarAdapter);
	}
}
