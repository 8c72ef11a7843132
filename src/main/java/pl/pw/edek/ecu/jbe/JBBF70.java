/*
 * Same registered jobs and commands as JBBF87; adds no behaviour of its own.
 */
package pl.pw.edek.ecu.jbe;

import pl.pw.edek.adapter.CarAdapter;

public class JBBF70 extends JBBF87 {
	public JBBF70(CarAdapter carAdapter) {
		super(carAdapter);
	}
}
