/*
 * Describes the electromechanical parking brake unit to BasicEcu. The constructor passes the
 * adapter with EcuType.D_EMF, and getEcuIds gives BasicEcu a fixed table that links each code to
 * an implementation class and a label.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.emf.EMF_70;
import pl.pw.edek.ecu.emf.EMF_89;
import pl.pw.edek.ecu.emf.EMF_E65;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Elektromechaniczny hamulec postojowy
 */
public class D_EMF extends BasicEcu {

	/**
	 * There are three entries, and each maps a distinct code to its own class.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[] {
			EcuId.of("----", "0280", EMF_E65.class, "E65 Elektromechanische Feststellbremse"),
			EcuId.of("----", "0D10", EMF_70.class, "E70 Elektromechanische Feststellbremse"),
			EcuId.of("----", "1020", EMF_89.class, "E89 Elektromechanische Feststellbremse")
	};


	public D_EMF(CarAdapter adapter) {
		super(adapter, EcuType.D_EMF);
	}


	@Override
	protected EcuId[] getEcuIds() {
		return IDENTIFIERS;
	}

}
