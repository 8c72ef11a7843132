/*
 * Binds a car adapter to the D_TEL ECU type, adding no behaviour of its own.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_TEL extends BasicEcu {

	public D_TEL(final CarAdapter adapter) {
		super(adapter, EcuType.D_TEL);
	}

}
