/*
 * Inherits the EKP_60 fuel pump job; adds only a constructor.
 */
package pl.pw.edek.ecu.ekp;

import pl.pw.edek.adapter.CarAdapter;

public class EKPM60_2 extends EKP_60 {

	public EKPM60_2(CarAdapter adapter) {
		super(adapter);
	}
}
