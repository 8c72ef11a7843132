/*
 * Adds no commands or jobs of its own and relies wholly on D_EGS.
 */
package pl.pw.edek.ecu.egs;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EGS;

public class SSG_60 extends D_EGS {

	public SSG_60(CarAdapter adapter) {
		super(adapter);
	}

}
