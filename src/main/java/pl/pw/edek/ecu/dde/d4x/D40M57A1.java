/*
 * Reuses every DDE40KW0 behaviour unchanged, adding only a constructor that forwards the adapter.
 */
package pl.pw.edek.ecu.dde.d4x;

import pl.pw.edek.adapter.CarAdapter;

public class D40M57A1 extends DDE40KW0 {

	public D40M57A1(CarAdapter carAdapter) {
		super(carAdapter);
	}
}
