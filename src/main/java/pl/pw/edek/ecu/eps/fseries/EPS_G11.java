/*
 * Inherits EPS_20's live-data map and service function with no changes.
 */
package pl.pw.edek.ecu.eps.fseries;

import pl.pw.edek.adapter.CarAdapter;

public class EPS_G11 extends EPS_20 {

	public EPS_G11(CarAdapter adapter) {
		super(adapter);
		
	}


}
