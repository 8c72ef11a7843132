/*
 * Reuses the N73_R0 live-data table unchanged but reports EcuType.MOTOR_2. It derives its address
 * from that type and loads fault codes under the name N73_R0.
 */
package pl.pw.edek.ecu.dme.me;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuType;

public class N73_L0 extends N73_R0 {

	public N73_L0(CarAdapter com) {
		super(com);
	}
	
	@Override
	public EcuType getEcuType() {
		return EcuType.MOTOR_2;
	}
	
	@Override
	public byte getEcuAddr() {
		return getEcuType().getEcuAddress();
	}
	
	@Override
	protected String getFaultCodesFileName() {
		return "N73_R0";
	}

}
