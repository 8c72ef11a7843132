/*
 * Inherits GS100A's live-data map and reset jobs without any changes.
 */
package pl.pw.edek.ecu.egs.f;

import pl.pw.edek.adapter.CarAdapter;

/**
 * Another GS100A-like transmission
 */
public class GSB231 extends GS100A {

	public GSB231(CarAdapter adapter) {
		super(adapter);
	}

}
