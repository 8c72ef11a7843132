package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Identified only by EcuType.D_MMI and adds no identifier tables.
 */
public class D_MMI extends BasicEcu{
	public D_MMI(CarAdapter adapter){super(adapter, EcuType.D_MMI);}
}
