/*
 * Binds the adapter to EcuType.D_SBSR2 and adds no behaviour beyond BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_SBSR2 extends BasicEcu{
	public D_SBSR2(CarAdapter adapter) {
		super(adapter, EcuType.D_SBSR2);
	}
}
