/*
 * Registers the single identifier of the D_VGSG83 ECU type, mapped to VGSG83, and exposes it to
 * the base class through getEcuIds.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.lmv.VGSG83;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class D_VGSG83 extends BasicEcu {

	public static final EcuId[] IDENTIFIERS = new EcuId[]{
			EcuId.of("----", "0AD0", VGSG83.class, "E83 Verteilergetriebe Steuergerät")
		};

	public D_VGSG83(final CarAdapter carAdapter) {
		super(carAdapter, EcuType.D_VGSG83);
	}

	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}

}
