package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Identified only by EcuType.D_NAV and adds no identifier tables.
 */
public class D_NAV extends BasicEcu {
	public D_NAV(CarAdapter adapter){
		super(adapter, EcuType.D_NAV);
	}
}
