/*
 * Adds nothing to D_LM; construction only hands the adapter upward.
 */
package pl.pw.edek.ecu.lm;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_LM;

public class LM_E65_2 extends D_LM {

	public LM_E65_2(CarAdapter myCarAdapter) {
		super(myCarAdapter);
	}

	
}
