/*
 * Lists four diagnostic identifiers for the D_VGSG ECU type and ties each one to a handler class
 * from the lmv package. It hands the table to the base class through the getEcuIds override.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.lmv.LMVR60;
import pl.pw.edek.ecu.lmv.LMV_84;
import pl.pw.edek.ecu.lmv.VGSG70;
import pl.pw.edek.ecu.lmv.VGSG90;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class D_VGSG extends BasicEcu {

	/**
	 * Each entry names a different handler class.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[]{
			EcuId.of("----", "0950", VGSG90.class, "E90 Verteilergetriebe Steuergerät"),
			EcuId.of("----", "0D60", VGSG70.class, "E70 Verteilergetriebe Steuergerät"),
			EcuId.of("----", "1230", LMV_84.class, "E84 Längsmomentverteilung"),
			EcuId.of("----", "1260", LMVR60.class, "R60 Längsmomentverteilung")
		};

	public D_VGSG(final CarAdapter carAdapter) {
		super(carAdapter, EcuType.D_VGSG);
	}

	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}
}
