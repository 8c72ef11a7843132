/*
 * Represents the G_JBBF unit with a one-entry UDS id table that maps a single hex id to the JBBF3
 * variant class.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.jbe.f.JBBF3;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_JBBF extends BasicEcu {

    public G_JBBF(CarAdapter adapter) {
        super(adapter, EcuType.G_JBBF, new FSeriesErrorMemoryHandler());
    }

    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }

    /**
     * Declared after the method that returns it, but as a static field it is initialized when the
     * class loads, before any instance can call getEcuIdsUds.
     */
    private static final EcuId[] IDENTIFIERS_UDS = {
            EcuId.of("0F1050", JBBF3.class, "F01 Junction Box Beifahrer III BMW EI-61 Mustermann"),
    };
}
