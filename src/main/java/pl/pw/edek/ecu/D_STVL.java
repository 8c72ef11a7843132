/*
 * Binds a car adapter to the D_STVL ECU type, adding no behaviour of its own.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_STVL extends BasicEcu {

	public D_STVL(final CarAdapter adapter) {
		super(adapter, EcuType.D_STVL);
	}

}
