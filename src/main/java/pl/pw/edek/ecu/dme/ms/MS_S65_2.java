/*
 * Keeps all MS_S65 behaviour and only gives MS_S65 as the fault-code file name.
 */
package pl.pw.edek.ecu.dme.ms;

import pl.pw.edek.adapter.CarAdapter;

public class MS_S65_2 extends MS_S65 {

	public MS_S65_2( CarAdapter carAdapter ) {
		super( carAdapter );
	}
	
	@Override
	protected String getFaultCodesFileName() {
		return "MS_S65";
	}
}
