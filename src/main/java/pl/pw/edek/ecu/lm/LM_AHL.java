/*
 * Behaves exactly as LM_60, inheriting its short-circuit reset job and lamp table.
 */
package pl.pw.edek.ecu.lm;

import pl.pw.edek.adapter.CarAdapter;

public class LM_AHL extends LM_60 {

	public LM_AHL(CarAdapter myCarAdapter) {
		super(myCarAdapter);
	}

}
