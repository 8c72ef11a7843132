/*
 * Subclass of ME9N62 that adds only a constructor and inherits everything else.
 */
package pl.pw.edek.ecu.dme.me;

import pl.pw.edek.adapter.CarAdapter;

public class ME9N62_2 extends ME9N62 {
	public ME9N62_2(CarAdapter com) {
		super(com);
	}
}
