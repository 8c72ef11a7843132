/*
 * Gives the MOTOR_2 ECU type one identifier table per protocol family, and each table is returned
 * by its own override. Two entries share the D63SM670 handler, one UDS entry maps to N63TU_L0, and
 * the DS2 and old-KWP tables are empty.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.m57.D63SM670;
import pl.pw.edek.ecu.dme.fseries.mev.N63TU_L0;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class MOTOR_2 extends BasicEcu {

	public static final EcuId[] IDENTIFIERS = new EcuId[] {
			EcuId.of(".LT.", "0010", D63SM670.class, "Dieselelektronik DDE 6 8 Zylinder M67 TÜ Slave"),
			EcuId.of(".LT.", "0011", D63SM670.class, "Dieselelektronik DDE 6 8 Zylinder M67 TÜ Slave")
		};

	/**
	 * UDS entries use the shorter EcuId.of form, which takes a single identifier string instead of
	 * two.
	 */
	private static final EcuId[] IDENTIFIERS_UDS = new EcuId[] {
			EcuId.of("0F1A20", N63TU_L0.class, "Motorelektronik ME VD17.2   8 Zylinder N63 TÜ Slave")
		};

	private static final EcuId[] IDENTIFIERS_DS2 = new EcuId[] {
		};

	private static final EcuId[] IDENTIFIERS_KWP_OLD = new EcuId[] {
		};

	public MOTOR_2(final CarAdapter carAdapter) {
		super(carAdapter, EcuType.MOTOR_2);
	}

	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}

	@Override
	protected EcuId[] getEcuIdsUds() {
		return IDENTIFIERS_UDS;
	}

	@Override
	protected EcuId[] getEcuIdsDs2() {
		return IDENTIFIERS_DS2;
	}

	@Override
	protected EcuId[] getEcuIdsKwpOld() {
		return IDENTIFIERS_KWP_OLD;
	}

}
