/*
 * The rain and light sensor unit. The constructor fixes EcuType.D_RLS, and getEcuIds gives
 * BasicEcu a two-entry table linking each code to its implementation class.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.rls.RLSS70;
import pl.pw.edek.ecu.rls.RLS_E65;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class D_RLS extends BasicEcu{

	/**
	 * Code 0E70 also appears in D_RLS_LIN, mapped there to RLSS90; the two tables are separate
	 * arrays.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[] {
			EcuId.of("----", "0360", RLS_E65.class, "E65 Regen- Lichtsensor"),
    		EcuId.of("----", "0E70", RLSS70.class,  "E70 Regen- Licht-, und Solarsensor")
    };

	public D_RLS(CarAdapter adapter){super(adapter, EcuType.D_RLS);}

	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}

}
