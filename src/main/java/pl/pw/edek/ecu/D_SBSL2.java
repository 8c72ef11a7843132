/*
 * Binds the adapter to EcuType.D_SBSL2 and adds nothing else to BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_SBSL2 extends BasicEcu{
	public D_SBSL2(CarAdapter adapter){super(adapter, EcuType.D_SBSL2);}
}
