/*
 * Registers as EcuType.G_EMF with F-series error memory handling. getEcuIds returns an empty
 * table, and getEcuIdsUds returns a two-entry table that maps identifiers to EMF_01 and EMF_10.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.emf.variant.EMF_01;
import pl.pw.edek.ecu.emf.variant.EMF_10;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_EMF extends BasicEcu {

	public G_EMF(CarAdapter adapter) {
		super(adapter,EcuType.G_EMF, new FSeriesErrorMemoryHandler());
	}

	/**
	 * Empty rather than null, so callers of getEcuIds get a zero-length array.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[0];
	private static final EcuId[] IDENTIFIERS_UDS = new EcuId[] {
        EcuId.of("0F1100", EMF_01.class, "Elektromechanische Feststellbremse"),
        EcuId.of("0F14C0", EMF_10.class, "Elektromechanische Feststellbremse"),
	};

	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}
	@Override
	protected EcuId[] getEcuIdsUds() {
		return IDENTIFIERS_UDS;
	}
}
