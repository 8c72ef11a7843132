/*
 * Reuses every BMS46DS1 live-data entry and shares its fault-code file name.
 */
package pl.pw.edek.ecu.dme.ms;

import pl.pw.edek.adapter.CarAdapter;

public class BMS46DS0 extends BMS46DS1 {

	public BMS46DS0(CarAdapter adapter) {
		super(adapter);
	}

	@Override
	protected String getFaultCodesFileName() {
		return "BMS46DS1";
	}
}
