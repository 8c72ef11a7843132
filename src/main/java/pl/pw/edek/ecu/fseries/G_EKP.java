/*
 * Registers as EcuType.G_EKP with F-series error memory handling and supplies a one-entry UDS
 * identifier table that maps to EKP301.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ekp.variant.EKP301;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_EKP  extends BasicEcu{

    public G_EKP(CarAdapter adapter) {
        super(adapter,EcuType.G_EKP, new FSeriesErrorMemoryHandler());
    }
    /**
     * Declared after the constructor, but still set during class initialization, before any
     * instance exists.
     */
    private static final EcuId[] IDENTIFIERS_UDS = new EcuId[] {
            EcuId.of("0F1180", EKP301.class, "Elektrische Kraftstoffpumpe 3. Generation"),
    };

    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }
}
