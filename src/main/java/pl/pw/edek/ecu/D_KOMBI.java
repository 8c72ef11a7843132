/*
 * The instrument cluster unit. It gives BasicEcu a table of codes for its variants and an empty
 * UDS table, and it overrides getEcuType. The constructor and getEcuType both name
 * EcuType.D_KOMBI, so the two must be changed together if the type ever moves.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.kombi.KOMB56;
import pl.pw.edek.ecu.kombi.KOMB60;
import pl.pw.edek.ecu.kombi.KOMB65_2;
import pl.pw.edek.ecu.kombi.KOMB70;
import pl.pw.edek.ecu.kombi.KOMB87;
import pl.pw.edek.ecu.kombi.KOMBI65;
import pl.pw.edek.ecu.kombi.KOMBRR;
import pl.pw.edek.ecu.kombi.KOMBRR_2;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class D_KOMBI extends BasicEcu {

	/**
	 * There are eleven entries, with shared classes: 03F0 and 03F1 both map to KOMBI65, 03F2 and
	 * 03F3 map to KOMB65_2, and 07C1 and 07C2 map to KOMBRR_2.
	 */
	public static final EcuId[] IDENTIFIERS = new EcuId[] {
    	EcuId.of("----", "03F0", KOMBI65.class, 	"E65 Instrumentenkombi"),
    	EcuId.of("----", "03F1", KOMBI65.class, 	"E65 Instrumentenkombi"),
		EcuId.of("----", "03F2", KOMB65_2.class, 	"E65 Instrumentenkombi"),
		EcuId.of("----", "03F3", KOMB65_2.class,	"E65 Instrumentenkombi"),
		EcuId.of("----", "06E0", KOMB60.class, 		"E60 Intrumentenkombi"),
    	EcuId.of("----", "07C0", KOMBRR.class, 		"RR1 Instrumentenkombi"),
    	EcuId.of("----", "07C1", KOMBRR_2.class, 	"RR1 Instrumentenkombi"),
    	EcuId.of("----", "07C2", KOMBRR_2.class, 	"RR1 Instrumentenkombi"),
    	EcuId.of("----", "08D0", KOMB87.class, 		"E87 Instrumentenkombi"),
    	EcuId.of("----", "0CC0", KOMB56.class, 		"R56 Instrumentenkombi"),
    	EcuId.of("----", "0CF0", KOMB70.class, 		"E70 Instrumentenkombi")
    };
	
	/**
	 * A zero-length array rather than null, so this unit declares no UDS codes while still
	 * returning a usable array.
	 */
	private static final EcuId IDENTIFIERS_UDS[] = new EcuId[0];

	public D_KOMBI(CarAdapter adapter) {
		super(adapter, EcuType.D_KOMBI);
	}


	/**
	 * Returns the same constant that the constructor passes to super, so the reported type cannot
	 * differ from the constructor argument.
	 */
	@Override
	public EcuType getEcuType() {
		return EcuType.D_KOMBI;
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
