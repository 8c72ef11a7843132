/*
 * The light module unit. It gives BasicEcu a table of four codes and an empty UDS table. The
 * public constructor fixes EcuType.D_LM; the protected one lets subclasses reuse the tables under
 * another type and error memory handler.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.lm.LM_60;
import pl.pw.edek.ecu.lm.LM_AHL;
import pl.pw.edek.ecu.lm.LM_AHL_2;
import pl.pw.edek.ecu.lm.LM_E65_2;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.ErrorMemoryHandler;

/**
 * 		LM - Light Module
 */
public class D_LM extends BasicEcu {

	/**
	 * Each code has its own class; 07B8 and 0D60 share one label but resolve to different classes.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[] {
			EcuId.of("----", "04A1", LM_E65_2.class,"E60 Lichtmodul"),
    	    EcuId.of("----", "07B0", LM_60.class,   "E60 Lichtmodul"),
    	    EcuId.of("----", "07B8", LM_AHL.class,  "E60 Lichtmodul mit Adaptiver Lichtsteuerun"),
			EcuId.of("----", "0D60", LM_AHL_2.class,"E60 Lichtmodul mit Adaptiver Lichtsteuerun")
    };
	/**
	 * Empty, so this unit lists no UDS codes; it is still an array rather than null.
	 */
	private static final EcuId[] IDENTIFIERS_UDS = new EcuId[0];

    public D_LM(CarAdapter adapter){ super(adapter, EcuType.D_LM); }


	/**
	 * For subclasses that need a different EcuType or error memory handler while keeping both
	 * tables.
	 */
	protected D_LM(CarAdapter adapter, EcuType type, ErrorMemoryHandler eh) {
		super(adapter, type, eh);
	}


	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}


	@Override
	protected EcuId[] getEcuIdsUds() {
		return IDENTIFIERS_UDS;
	}

}
