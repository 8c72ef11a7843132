/*
 * Only forwards the adapter to G_EGS, registering nothing itself.
 */
package pl.pw.edek.ecu.egs.f;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_EGS;

public class GSGE01QW extends G_EGS {

	public GSGE01QW(CarAdapter adapter) {
		super(adapter);
	}

}
