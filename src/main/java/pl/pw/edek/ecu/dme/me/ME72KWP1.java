/*
 * Behaves as ME72KWP0 but looks up fault codes under the ME72KWP0 file name.
 */
package pl.pw.edek.ecu.dme.me;

import pl.pw.edek.adapter.CarAdapter;

public class ME72KWP1 extends ME72KWP0 {

	public ME72KWP1(CarAdapter adapter) {
		super(adapter);
	}

	@Override
	protected String getFaultCodesFileName() {
		return "ME72KWP0";
	}

}
