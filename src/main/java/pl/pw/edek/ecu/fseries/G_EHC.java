/*
 * Registers as EcuType.G_EHC with F-series error memory handling and supplies two identifier
 * tables: an empty one through getEcuIds and a one-entry UDS table through getEcuIdsUds.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ehc.variant.EHC_01;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_EHC extends BasicEcu {


    /**
     * Zero-length array, so getEcuIds yields no identifiers rather than null.
     */
    public static final EcuId[] IDENTIFIERS = new EcuId[0];
    private static final EcuId[] IDENTIFIERS_UDS = new EcuId[] {
        EcuId.of("0F1110", EHC_01.class, "Luftfeder BMW EF-63 Winkler"),
    };

    public G_EHC(CarAdapter adapter) {
        super(adapter, EcuType.G_EHC, new FSeriesErrorMemoryHandler());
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
