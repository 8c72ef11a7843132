/*
 * Declares the EGS unit on DS2 and supplies its DS2 identifier table, which maps the single
 * identifier "29" to GS20.
 */
package pl.pw.edek.ecu.ds2;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.ecu.ds2.egs.GS20;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class EGS_DS2 extends BasicEcu implements DS2ProtocolSupport {
    private static final EcuId[] IDENTIFIERS_DS2 = new EcuId[]{
            EcuId.ofDs2("29", GS20.class),
    };

    public EGS_DS2(CarAdapter adapter) {
        super(adapter, EcuType.EGS_DS2, new Ds2ErrorMemoryHandler());
    }

    /**
     * Returns the shared static array itself, so callers see the same one-entry table on every
     * call.
     */
    @Override
    protected EcuId[] getEcuIdsDs2() {
        return IDENTIFIERS_DS2;
    }
}
