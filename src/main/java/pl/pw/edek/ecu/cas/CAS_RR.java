/*
 * Gives the RR1 car access system plain D_CAS behaviour, without the extra service functions that
 * CAS registers.
 */
package pl.pw.edek.ecu.cas;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_CAS;

public class CAS_RR extends D_CAS {

	public CAS_RR(final CarAdapter adapter) {
		super(adapter);
	}

}
