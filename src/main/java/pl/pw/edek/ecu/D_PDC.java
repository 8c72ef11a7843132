package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Identified only by EcuType.D_PDC and adds no identifier tables.
 */
public class D_PDC extends BasicEcu{
	public D_PDC(CarAdapter adapter){
		super(adapter, EcuType.D_PDC);
	}
}
