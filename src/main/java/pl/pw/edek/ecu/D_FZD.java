/*
 * Binds the adapter to EcuType.D_FZD and adds nothing else to BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_FZD extends BasicEcu {
	public D_FZD(CarAdapter adapter) {
		super(adapter, EcuType.D_FZD);
	}
}
