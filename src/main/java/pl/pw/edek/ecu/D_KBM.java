/*
 * A unit for EcuType.D_KBM that gives BasicEcu two code tables. IDENTIFIERS is keyed by
 * four-hex-digit codes. IDENTIFIERS_UDS is keyed by six-hex-digit codes and is built with the
 * shorter EcuId.of overload. The public constructor fixes the type; the protected one lets a
 * subclass choose its own type and error memory handler.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.frm.FRM_70;
import pl.pw.edek.ecu.frm.FRM_87;
import pl.pw.edek.ecu.frm.KBM_60;
import pl.pw.edek.ecu.frm.f.FRM3;
import pl.pw.edek.ecu.frm.f.REM_20;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.ErrorMemoryHandler;

public class D_KBM extends BasicEcu {

	/**
	 * FRM_87 serves two codes, 05C0 and 05C1; each of the other codes has its own class.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[] {
			EcuId.of("----", "05C0", FRM_87.class, "E87 Fussraum Modul Fahrerseite"),
			EcuId.of("----", "05C1", FRM_87.class, "E90 Fussraum Modul Fahrerseite"),
			EcuId.of("----", "0E60", FRM_70.class, "E70 Fussraum Modul Fahrerseite"),
			EcuId.of("----", "0730", KBM_60.class, "E60 Karosserie Basis Module")
	};

	/**
	 * Each entry has a code and a class but no leading "----" field, because it uses the
	 * two-argument-plus-label overload.
	 */
	private static final EcuId IDENTIFIERS_UDS[] = new EcuId[] {
			EcuId.of("0F10D0", FRM3.class, "Fussraummodul III"),
			EcuId.of("0F16C0", REM_20.class, "Rear Electronic Module")
	};


	public D_KBM(CarAdapter adapter) {
		super(adapter, EcuType.D_KBM);
	}


	/**
	 * Lets a subclass keep both tables while reporting another EcuType and using its own error
	 * memory handler.
	 */
	protected D_KBM(CarAdapter adapter, EcuType ecuType, ErrorMemoryHandler eh) {
		super(adapter, ecuType, eh);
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
