/*
 * Behaves exactly like MS410DS0; only adds a pass-through constructor.
 */
package pl.pw.edek.ecu.dme.ms;

import pl.pw.edek.adapter.CarAdapter;

public class MS411DS1 extends MS410DS0 {

	public MS411DS1(CarAdapter adapter) {
		super(adapter);
	}
}
