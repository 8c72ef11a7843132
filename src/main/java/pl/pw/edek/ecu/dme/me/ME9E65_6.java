/*
 * Inherits all ME9N62 behaviour unchanged and only forwards the adapter to it.
 */
package pl.pw.edek.ecu.dme.me;

import pl.pw.edek.adapter.CarAdapter;

public class ME9E65_6 extends ME9N62 {

	public ME9E65_6(CarAdapter adapter) {
		super(adapter);
	}

}
