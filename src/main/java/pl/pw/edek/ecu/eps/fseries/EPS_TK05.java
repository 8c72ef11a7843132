/*
 * Adds nothing to G_EPS; the constructor just forwards the adapter.
 */
package pl.pw.edek.ecu.eps.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_EPS;

public class EPS_TK05 extends G_EPS {

	public EPS_TK05(CarAdapter adapter) {
		super(adapter);
	}

}
