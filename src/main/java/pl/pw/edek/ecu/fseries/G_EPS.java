/*
 * Represents the G_EPS unit. The constructor passes the adapter, EcuType.G_EPS and a fresh
 * FSeriesErrorMemoryHandler to BasicEcu. The class also supplies a UDS id table that ties hex id
 * strings to EPS variant classes.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.eps.fseries.EPS_10;
import pl.pw.edek.ecu.eps.fseries.EPS_20;
import pl.pw.edek.ecu.eps.fseries.EPS_25;
import pl.pw.edek.ecu.eps.fseries.EPS_BO02;
import pl.pw.edek.ecu.eps.fseries.EPS_G01;
import pl.pw.edek.ecu.eps.fseries.EPS_G05;
import pl.pw.edek.ecu.eps.fseries.EPS_G11;
import pl.pw.edek.ecu.eps.fseries.EPS_G45;
import pl.pw.edek.ecu.eps.fseries.EPS_I1;
import pl.pw.edek.ecu.eps.fseries.EPS_I20;
import pl.pw.edek.ecu.eps.fseries.EPS_TK02;
import pl.pw.edek.ecu.eps.fseries.EPS_TK05;
import pl.pw.edek.ecu.eps.fseries.EPS_U06;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_EPS extends BasicEcu {

    /**
     * Each entry pairs a hex id string with a variant class. EPS_I1 is reached from two different
     * ids. The id string 0F2020 is listed twice, once with EPS_TK02 and once with EPS_G11, so
     * entries are not unique by id.
     */
    private static final EcuId[] IDENTIFIERS_UDS = {
            EcuId.of("0F16A0", EPS_25.class, "xxx"),
            EcuId.of("0F1800", EPS_20.class, "xxx"),
            EcuId.of("0F18C0", EPS_10.class, "xxx"),
            EcuId.of("0F1980", EPS_I1.class, "xxx"),
            EcuId.of("0F1E80", EPS_I1.class, "xxx"),
            EcuId.of("0F2020", EPS_TK02.class, "xxx"),
            EcuId.of("0F2020", EPS_G11.class, "xxx"),
            EcuId.of("0F2400", EPS_G01.class, "xxx"),
            EcuId.of("0F2580", EPS_G05.class, "xxx"),
            EcuId.of("0F28D0", EPS_U06.class, "xxx"),
            EcuId.of("0F2A40", EPS_I20.class, "xxx"),
            EcuId.of("0F3040", EPS_G45.class, "xxx"),
            EcuId.of("0F34D0", EPS_BO02.class, "xxx"),
            EcuId.of("0F3580", EPS_TK05.class, "xxx"),
    };

    public G_EPS(CarAdapter adapter) {
        super(adapter, EcuType.G_EPS, new FSeriesErrorMemoryHandler());
    }

    /**
     * Returns the shared static array itself rather than a copy, so every instance sees the same
     * table.
     */
    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }
}
