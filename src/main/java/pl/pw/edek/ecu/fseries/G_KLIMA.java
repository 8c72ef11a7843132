/*
 * Represents the G_KLIMA unit and supplies its UDS id table. The table maps ten hex id strings to
 * six IHKA and IHX variant classes. Several ids share one class; for example, 0F1190 and 0F1198
 * both map to IHKA01.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ihka.f.IHKA01;
import pl.pw.edek.ecu.ihka.f.IHKA20;
import pl.pw.edek.ecu.ihka.f.IHKA25;
import pl.pw.edek.ecu.ihka.f.IHKA25_2;
import pl.pw.edek.ecu.ihka.f.IHKA_F15;
import pl.pw.edek.ecu.ihka.f.IHX_I1;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_KLIMA extends BasicEcu {

    public G_KLIMA(CarAdapter adapter) {
        super(adapter, EcuType.G_KLIMA, new FSeriesErrorMemoryHandler());
    }

    /**
     * Returns the shared static array itself, so a change made through it would be seen by every
     * instance.
     */
    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }

    /**
     * Entries are not sorted by id. 0F1600 and 0F1610 go to IHKA25, while 0F1608 and 0F1618 go to
     * IHKA25_2, so the class cannot be read off an id range and each id string is listed
     * explicitly.
     */
    private static final EcuId[] IDENTIFIERS_UDS = {
            EcuId.of("0F1190", IHKA01.class, "F01 Klimaautomatik BMW EI-511 Musterfrau"),
            EcuId.of("0F1198", IHKA01.class, "F01 Klimaautomatik BMW EI-511 Musterfrau"),
            EcuId.of("0F1C70", IHX_I1.class, "I01, Heiz-Klima Steuergerät, BMW EI-511 Beispiel"),
            EcuId.of("0F1600", IHKA25.class, "F25 Klimaautomatik 1-zonig, BMW EI-511 Platzhalter"),
            EcuId.of("0F1610", IHKA25.class, "F25 Klimaautomatik 2-zonig, BMW EI-511 Platzhalter"),
            EcuId.of("0F1608", IHKA25_2.class, "F25 Klimaautomatik 1-zonig, F25-LCI/F26, BMW EI-511 Platzhalter"),
            EcuId.of("0F1618", IHKA25_2.class, "F25 Klimaautomatik 2-zonig, F25-LCI/F26, BMW EI-511 Platzhalter"),
            EcuId.of("0F17C0", IHKA20.class, "F20 Klimaautomatik, BMW EI-511 Exempel"),
            EcuId.of("0F1D70", IHKA_F15.class, "F15 Klimaautomatik, BMW EI-511 Normalo"),
            EcuId.of("0F1D78", IHKA_F15.class, "F15 Klimaautomatik, BMW EI-511 Normalo")
    };
}
