/*
 * Represents the G_KOMBI unit. The constructor passes EcuType.G_KOMBI and a new
 * FSeriesErrorMemoryHandler to BasicEcu, and getEcuType reports that same type again. The class
 * exposes two id tables: an empty non-UDS one and a UDS one that maps 23 hex id strings to six
 * variant classes.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.kombi.f.KOMB01;
import pl.pw.edek.ecu.kombi.f.KOMB25;
import pl.pw.edek.ecu.kombi.f.KOMBRDCT;
import pl.pw.edek.ecu.kombi.f.KOMBSP18;
import pl.pw.edek.ecu.kombi.f.KOMB_G11;
import pl.pw.edek.ecu.kombi.f.KOMB_J29;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_KOMBI extends BasicEcu {

    public G_KOMBI(CarAdapter adapter) {
        super(adapter, EcuType.G_KOMBI, new FSeriesErrorMemoryHandler());
    }

    /**
     * Fixed to EcuType.G_KOMBI, the same value the constructor passes to BasicEcu, so the result
     * does not depend on the inherited getter.
     */
    @Override
    public EcuType getEcuType() {
        return EcuType.G_KOMBI;
    }

    /**
     * The non-UDS list is empty, so any search through it finds no match.
     */
    @Override
    protected EcuId[] getEcuIds() {
        return IDENTIFIERS;
    }

    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }

    /**
     * Public, so other classes can read it. Being an array, it is final only as a reference.
     */
    public static final EcuId[] IDENTIFIERS = {};

    /**
     * Grouped by variant class rather than by id: KOMB01 takes four ids, KOMB25 seven, KOMBRDCT
     * two, KOMB_J29 two, KOMBSP18 two and KOMB_G11 six. Neighbouring ids can belong to different
     * classes; for example, 0F1634 goes to KOMB25 but 0F1636 goes to KOMBRDCT.
     */
    private static final EcuId[] IDENTIFIERS_UDS = {
            EcuId.of("0F1160", KOMB01.class, "F01 Instrumentenkombi BMW EE-72 Doe"),
            EcuId.of("0F2070", KOMB01.class, "F01 Instrumentenkombi FPK BMW EE-72 Doe"),
            EcuId.of("0F2080", KOMB01.class, "I12 Instrumentenkombi BMW EE-72 Doe"),
            EcuId.of("0F25E0", KOMB01.class, "F30 Instrumentenkombi FPK Bo03 BMW EE-72 Doe"),
            EcuId.of("0F1630", KOMB25.class, "F25 Instrumentenkombi BMW EE-72 Doe"),
            EcuId.of("0F1634", KOMB25.class, "F20 Instrumentenkombi Conti Basis BMW EE-72 Doe"),
            EcuId.of("0F1638", KOMB25.class, "F20 Instrumentenkombi Conti Mid BMW EE-72 Doe"),
            EcuId.of("0F163C", KOMB25.class, "F80 Instrumentenkombi Conti Mid M-Sport Variante BMW EE-72 Doe"),
            EcuId.of("0F1C30", KOMB25.class, "I01 Instrumentenkombi BMW EE-72 Doe"),
            EcuId.of("0F2440", KOMB25.class, "F56 Instrumentenkombi Mini Basis BMW EE-72 Doe"),
            EcuId.of("0F2450", KOMB25.class, "F56 Instrumentenkombi Mini Mid BMW EE-72 Doe"),
            EcuId.of("0F1636", KOMBRDCT.class, "F20 Instrumentenkombi Conti Basis Redesign BMW EE-72 Doe"),
            EcuId.of("0F163A", KOMBRDCT.class, "F20 Instrumentenkombi Conti Mid Redesign BMW EE-72 Doe"),
            EcuId.of("0F27B0", KOMB_J29.class, "J29 Instrumentenkombi (APIX) BMW EE-72 Doe"),
            EcuId.of("0F2820", KOMB_J29.class, "J29 Instrumentenkombi (OABR) BMW EE-72 Doe"),
            EcuId.of("0F2710", KOMBSP18.class, "G15 Instrumentenkombi High Gen 4.1 BMW EE-72 Doe"),
            EcuId.of("0F2800", KOMBSP18.class, "G20 Instrumentenkombi Basis ServicePack 2018 BMW EE-72 Doe"),
            EcuId.of("0F2270", KOMB_G11.class, "G11 Instrumentenkombi Bosch High BMW EE-72 Doe"),
            EcuId.of("0F2280", KOMB_G11.class, "G11 Instrumentenkombi JCI Mid (APIX) BMW EE-72 Doe"),
            EcuId.of("0F2360", KOMB_G11.class, "G11 Instrumentenkombi Basis BMW EE-72 Doe"),
            EcuId.of("0F2390", KOMB_G11.class, "RR11 Instrumentenkombi RR BMW EE-72 Doe"),
            EcuId.of("0F24C0", KOMB_G11.class, "G30 Instrumentenkombi JCI Mid (OABR) BMW EE-72 Doe"),
            EcuId.of("0F2540", KOMB_G11.class, "F90 Instrumentenkombi Bosch M-Variante BMW EE-72 Doe"),
    };
}
