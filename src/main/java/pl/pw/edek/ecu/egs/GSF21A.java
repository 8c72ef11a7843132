/*
 * Adds nothing to GSF21, so it uses exactly the same commands and jobs under its own type.
 */
package pl.pw.edek.ecu.egs;

import pl.pw.edek.adapter.CarAdapter;

public class GSF21A extends GSF21 {

	public GSF21A(CarAdapter adapter) {
		super(adapter);
	}

}
