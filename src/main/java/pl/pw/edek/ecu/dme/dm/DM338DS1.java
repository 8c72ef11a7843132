/*
 * Behaves exactly as DM338DS0, inheriting all its commands and handlers.
 */
package pl.pw.edek.ecu.dme.dm;

import pl.pw.edek.adapter.CarAdapter;

public class DM338DS1 extends DM338DS0 {

	public DM338DS1(final CarAdapter adapter) {
		super(adapter);
	}

}
