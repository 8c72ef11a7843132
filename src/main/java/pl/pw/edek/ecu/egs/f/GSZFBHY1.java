/*
 * Inherits GSZFBCE's live data and reset jobs without any changes.
 */
package pl.pw.edek.ecu.egs.f;

import pl.pw.edek.adapter.CarAdapter;

/**
 * Another GSZFBCE-like transmission
 */
public class GSZFBHY1 extends GSZFBCE {

	public GSZFBHY1(CarAdapter adapter) {
		super(adapter);
	}

}
