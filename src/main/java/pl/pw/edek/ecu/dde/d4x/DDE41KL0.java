/*
 * Same ECU as DDE41KR0, but addressed as EcuType.MOTOR_2; getEcuAddr follows that type, and fault
 * codes come from the parent's file.
 */
package pl.pw.edek.ecu.dde.d4x;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuType;

public class DDE41KL0 extends DDE41KR0 {

	public DDE41KL0(CarAdapter carAdapter) {
		super(carAdapter);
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
		return "DDE41KR0";
	}

}
