/*
 * A rain and light sensor unit that is built with an ESeriesLinErrorMemoryHandler instead of the
 * default handler. It gives BasicEcu a two-entry code table and an empty UDS table.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.rls.RLSS90;
import pl.pw.edek.ecu.rls.RLS_87;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.ESeriesLinErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class D_RLS_LIN extends BasicEcu {

	/**
	 * 0E70 is also listed in D_RLS, mapped there to RLSS70. Which class applies depends on which
	 * of the two tables is consulted.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[] {
			EcuId.of("----", "0B70", RLS_87.class, "E87 Regen- Lichtsenso"),
    		EcuId.of("----", "0E70", RLSS90.class, "E90 Regen- Lichtsensor mit Beschlagsensor")
    };

	private static final EcuId[] IDENTIFIERS_UDS = new EcuId[0];

    /**
     * The handler is created here, so each instance gets its own ESeriesLinErrorMemoryHandler.
     */
    public D_RLS_LIN(CarAdapter adapter) {super(adapter, EcuType.D_RLS_LIN, new ESeriesLinErrorMemoryHandler());}

	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}

	@Override
	protected EcuId[] getEcuIdsUds() {
		return IDENTIFIERS_UDS;
	}
}
