/*
 * Catalogs the supported pairings of car model, engine type and control unit class, each with the
 * production years it applies to. Each constant stores a CarModel, an EngineType, an Ecu subclass
 * and a year range. The constructor replaces zero years with the model's own bounds, so the stored
 * ranges are concrete. getValues filters the constants by model and year into a selection list
 * headed by AUTODETECT. ofNullable turns a stored constant name back into a constant, and
 * getDescription builds the label shown for each entry.
 */
package pl.pw.edek.car;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pl.pw.edek.ecu.MOTOR;
import pl.pw.edek.ecu.dde.d2x.DDE22DS0;
import pl.pw.edek.ecu.dde.d3x.DDE30DS0;
import pl.pw.edek.ecu.dde.d4x.D40TMCA;
import pl.pw.edek.ecu.dde.d4x.DDE40KW0;
import pl.pw.edek.ecu.dde.d4x.DDE41KL0;
import pl.pw.edek.ecu.dde.d4x.DDE41KR0;
import pl.pw.edek.ecu.dde.d5x.D50M47A;
import pl.pw.edek.ecu.dde.d5x.D50M47B1;
import pl.pw.edek.ecu.dde.d5x.D50M57A0;
import pl.pw.edek.ecu.dde.d5x.D50M57A1;
import pl.pw.edek.ecu.dde.d5x.D50M57B1;
import pl.pw.edek.ecu.dde.d5x.D50M57C0;
import pl.pw.edek.ecu.dde.d5x.D50M57D0;
import pl.pw.edek.ecu.dde.d5x.D50M57E0;
import pl.pw.edek.ecu.dde.m57.D60M47A0;
import pl.pw.edek.ecu.dde.m57.D60M57A0;
import pl.pw.edek.ecu.dde.m57.D60PSA0;
import pl.pw.edek.ecu.dde.m57.D62M57A0;
import pl.pw.edek.ecu.dde.m57.D63MM670;
import pl.pw.edek.ecu.dde.m57.D63SM670;
import pl.pw.edek.ecu.dde.diesel7x.D71N47A0;
import pl.pw.edek.ecu.dde.diesel7x.D72N47B0;
import pl.pw.edek.ecu.dde.diesel7x.D73N57B0;
import pl.pw.edek.ecu.dde.diesel.D70BX7A0;
import pl.pw.edek.ecu.dde.diesel.D72N47A0;
import pl.pw.edek.ecu.dde.diesel.D73N57E0;
import pl.pw.edek.ecu.dde.diesel.D75BX7A0;
import pl.pw.edek.ecu.dde.diesel.D83BX7C0;
import pl.pw.edek.ecu.dme.dm.DM338DS0;
import pl.pw.edek.ecu.dme.dm.DM524DS0;
import pl.pw.edek.ecu.dme.dm.DM528DS0;
import pl.pw.edek.ecu.dme.dm.DM528DS3;
import pl.pw.edek.ecu.dme.fseries.mev.MEVD172;
import pl.pw.edek.ecu.dme.fseries.mev.MEVD1724;
import pl.pw.edek.ecu.dme.fseries.mev.N63TU_L0;
import pl.pw.edek.ecu.dme.fseries.mev.N63TU_R0;
import pl.pw.edek.ecu.dme.fseries.mev.S63TU_L0;
import pl.pw.edek.ecu.dme.fseries.mev.S63TU_R0;
import pl.pw.edek.ecu.dme.me.ME72KWP0;
import pl.pw.edek.ecu.dme.me.ME9K_NG4;
import pl.pw.edek.ecu.dme.me.ME9N45;
import pl.pw.edek.ecu.dme.me.ME9N62;
import pl.pw.edek.ecu.dme.me.N73_L0;
import pl.pw.edek.ecu.dme.me.N73_R0;
import pl.pw.edek.ecu.dme.mev.MED17_2;
import pl.pw.edek.ecu.dme.mev.MEV17N46;
import pl.pw.edek.ecu.dme.mev.MEV17_2;
import pl.pw.edek.ecu.dme.mev.MEV9N46;
import pl.pw.edek.ecu.dme.mev.MEV9N46L;
import pl.pw.edek.ecu.dme.mev.MEVD176K;
import pl.pw.edek.ecu.dme.mev.MEVD17KW;
import pl.pw.edek.ecu.dme.mev.MV1722;
import pl.pw.edek.ecu.dme.mev.MVD1722;
import pl.pw.edek.ecu.dme.ms.BMS46DS1;
import pl.pw.edek.ecu.dme.ms.MS410DS0;
import pl.pw.edek.ecu.dme.ms.MS411DS1;
import pl.pw.edek.ecu.dme.ms.MS420DS0;
import pl.pw.edek.ecu.dme.ms.MS430DS0;
import pl.pw.edek.ecu.dme.ms.MS450DS0;
import pl.pw.edek.ecu.dme.ms.MSS52DS0;
import pl.pw.edek.ecu.dme.ms.MSS54DS0;
import pl.pw.edek.ecu.dme.msd8x.MSD80;
import pl.pw.edek.ecu.dme.msd8x.MSD80N43;
import pl.pw.edek.ecu.dme.msd8x.MSD85;
import pl.pw.edek.ecu.dme.msv.MSV70;
import pl.pw.edek.ecu.dme.msv.MSV80;
import pl.pw.edek.interf.ecu.Ecu;

public enum CarEngine {

    /**
     * Its model is E90 and its range is 2000 to 2030, so it passes the getValues filter for E90 in
     * those years. The set still holds it only once, at the head of the list. Its class is MOTOR.
     */
    AUTODETECT(CarModel.E90, EngineType.N47, MOTOR.class, 2000, 2030),

    E81_D60M47A0(CarModel.E81, EngineType.M47, D60M47A0.class, 2003, 2007),
    E81_D71N47A0(CarModel.E81, EngineType.N47, D71N47A0.class, 2006, 2013),
    /**
     * A yearTo of 0 becomes CarModel.E81's getYearTo, so this entry matches every E81 year from
     * 2006 up to the model's last year.
     */
    E81_N43(CarModel.E81, EngineType.N43, MSD80N43.class, 2006, 0),
    E81_N46L(CarModel.E81, EngineType.N46, MEV9N46L.class, 2005, 2007),
    E81_N46(CarModel.E81, EngineType.N46, MEV17N46.class, 2007, 2011),
    E81_N51(CarModel.E81, EngineType.N51, MSV80.class, 2005, 0),
    E81_N52(CarModel.E81, EngineType.N52, MSV70.class, 2005, 0),
    E81_N45(CarModel.E81, EngineType.N45, ME9N45.class, 2004, 2011),

    /**
     * A yearFrom of 0 takes F20's first production year, and the range is then capped at 2015.
     */
    F20_D71N47A0(CarModel.F20, EngineType.N47, D72N47A0.class, 0, 2015),

    E46_D50M47A(CarModel.E46, EngineType.M47, D50M47A.class, 2001, 0),
    E46_D50M47B1(CarModel.E46, EngineType.M47, D50M47B1.class, 2001, 0),
    E46_D50M57A1(CarModel.E46, EngineType.M57, D50M57A1.class, 2001, 0),
    E46_D50M57B1(CarModel.E46, EngineType.M57, D50M57B1.class, 2001, 0),
    E46_D50M57E0(CarModel.E46, EngineType.M57, D50M57E0.class, 2001, 0),
    E46_DDE40KW0(CarModel.E46, EngineType.M57, DDE40KW0.class, 1998, 2003),
    E46_DDE30DS0(CarModel.E46, EngineType.M47, DDE30DS0.class, 1998, 2003),

    E46_M43_BMS46DS1(CarModel.E46, EngineType.M43, BMS46DS1.class, 0, 2001),

    E46_M52_MS410DS0(CarModel.E46, EngineType.M52, MS410DS0.class, 0, 2000),
    E46_M52_MS411DS1(CarModel.E46, EngineType.M52, MS411DS1.class, 0, 2000),
    E46_M52_MS420DS0(CarModel.E46, EngineType.M52, MS420DS0.class, 0, 2000),

    E46_M54_MS43(CarModel.E46, EngineType.M54, MS430DS0.class, 1999, 0),
    E46_M54(CarModel.E46, EngineType.M54, MS450DS0.class, 2000, 0),

    E46_S54(CarModel.E46, EngineType.S54, MSS54DS0.class, 2000, 0),

    E46_N42(CarModel.E46, EngineType.N42, ME9K_NG4.class, 2001, 2004),
    E46_N46(CarModel.E46, EngineType.N46, MEV9N46.class, 2004, 2006),
    /**
     * Both bounds are 1999 and getValues compares inclusively, so this entry is listed only when
     * the requested year is exactly 1999.
     */
    E46_M44(CarModel.E46, EngineType.M44, DM524DS0.class, 1999, 1999),

    E85_N46(CarModel.E85, EngineType.N46, MEV9N46.class, 2004, 2006),
    E85_M54(CarModel.E85, EngineType.M54, MS450DS0.class, 2000, 0),
    E85_N52(CarModel.E85, EngineType.N52, MSV70.class, 2005, 0),

    /**
     * With both years 0 the entry inherits the whole E39 production range, so it appears for every
     * year the model itself covers.
     */
    E39_D50M47A(CarModel.E39, EngineType.M47, D50M47A.class, 0, 0),
    E39_D50M47B1(CarModel.E39, EngineType.M47, D50M47B1.class, 0, 0),
    E39_D50M57A1(CarModel.E39, EngineType.M57, D50M57A1.class, 0, 0),
    E39_D50M57B1(CarModel.E39, EngineType.M57, D50M57B1.class, 0, 0),
    E39_D50M57E0(CarModel.E39, EngineType.M57, D50M57E0.class, 0, 0),
    E39_DDE40KW0(CarModel.E39, EngineType.M57, DDE40KW0.class, 1999, 2003),
    E39_DDE30DS0(CarModel.E39, EngineType.M47, DDE30DS0.class, 1998, 2003),

    E39_M52_MS410DS0(CarModel.E39, EngineType.M52, MS410DS0.class, 0, 2000),
    E39_M52_MS411DS1(CarModel.E39, EngineType.M52, MS411DS1.class, 0, 2000),
    E39_M52_MS420DS0(CarModel.E39, EngineType.M52, MS420DS0.class, 0, 2000),


    E39_M54_MS43(CarModel.E39, EngineType.M54, MS430DS0.class, 1999, 0),
    E39_M54(CarModel.E39, EngineType.M54, MS450DS0.class, 2000, 2003),
    E39_M62(CarModel.E39, EngineType.M62, ME72KWP0.class, 1998, 2003),
    E39_M62_DME52_0(CarModel.E39, EngineType.M62, DM528DS0.class, 0, 1998),
    E39_M62_DME52_3(CarModel.E39, EngineType.M62, DM528DS3.class, 0, 1998),


    E39_S62(CarModel.E39, EngineType.S62, MSS52DS0.class, 1998, 2003),
    /**
     * Because the upper bound is inclusive, getValues(E39, 1998) lists this entry but
     * getValues(E39, 1999) does not.
     */
    E39_M60(CarModel.E39, EngineType.M60, DM338DS0.class, 1994, 1998),




    E90_D60M47A0(CarModel.E90, EngineType.M47, D60M47A0.class, 0, 2007),
    E90_D60M57A0(CarModel.E90, EngineType.M57, D60M57A0.class, 0, 2011),
    E90_D71N47A0(CarModel.E90, EngineType.N47, D71N47A0.class, 2007, 0),

    E90_D73N57A0(CarModel.E90, EngineType.N57, D73N57B0.class, 2007, 0),

    E90_N43(CarModel.E90, EngineType.N43, MSD80N43.class, 2007, 0),
    E90_N53(CarModel.E90, EngineType.N53, MSD80.class, 2007, 0),
    E90_N45(CarModel.E90, EngineType.N45, ME9N45.class, 2006, 2011),

    E90_N46L(CarModel.E90, EngineType.N46, MEV9N46L.class, 2005, 2007),
    E90_N46(CarModel.E90, EngineType.N46, MEV17N46.class, 2007, 2013),
    E90_N51(CarModel.E90, EngineType.N51, MSV80.class, 2005, 0),
    E90_N52(CarModel.E90, EngineType.N52, MSV70.class, 2005, 0),

    E90_N55_MEVD17KW(CarModel.E90, EngineType.N55, MEVD17KW.class, 2010, 2013),
    E90_N55_MEVD176K(CarModel.E90, EngineType.N55, MEVD176K.class, 2010, 2013),


    E60_D60M47A0(CarModel.E60, EngineType.M47, D60M47A0.class, 2005, 2008),
    E60_D50M57C0(CarModel.E60, EngineType.M57, D50M57C0.class, 2003, 2006),
    E60_D50M57E0(CarModel.E60, EngineType.M57, D50M57E0.class, 0, 2007),
    E60_D60M57A0(CarModel.E60, EngineType.M57, D60M57A0.class, 2004, 2007),
    E60_D62M57A0(CarModel.E60, EngineType.M57, D62M57A0.class, 2005, 2010),

    E60_ME9N62(CarModel.E60, EngineType.N62, ME9N62.class, 2002, 2010),
    E60_D71N47A0(CarModel.E60, EngineType.N47, D71N47A0.class, 2006, 0),
    E60_M54(CarModel.E60, EngineType.M54, MS450DS0.class, 2001, 2005),
    E60_N43(CarModel.E60, EngineType.N43, MSD80N43.class, 2006, 0),
    E60_N53(CarModel.E60, EngineType.N53, MSD80.class, 2006, 0),
    E60_N46(CarModel.E60, EngineType.N46, MEV17N46.class, 2007, 2010),
    E60_N51(CarModel.E60, EngineType.N51, MSV80.class, 2005, 0),
    E60_N52(CarModel.E60, EngineType.N52, MSV70.class, 2005, 0),

    F12_N63_M(CarModel.F12, EngineType.N63_M, N63TU_R0.class, 2011, 0),
    /**
     * Each engine type in this pair has its own class, N63TU_L0 here and N63TU_R0 above. Both
     * entries are listed for the same model and years.
     */
    F12_N63_S(CarModel.F12, EngineType.N63_S, N63TU_L0.class, 2011, 0),


    E38_DDE40KW0(CarModel.E38, EngineType.M57, DDE40KW0.class, 0, 0),
    E38_M67M(CarModel.E38, EngineType.M67_M, DDE41KR0.class, 0, 0),
    E38_M67S(CarModel.E38, EngineType.M67_S, DDE41KL0.class, 0, 0),
    E38_M60(CarModel.E38, EngineType.M60, DM338DS0.class, 1994, 1999),
    E38_M51(CarModel.E38, EngineType.M51, DDE22DS0.class, 1996, 2000),

    E38_M52_MS410DS0(CarModel.E38, EngineType.M52, MS410DS0.class, 0, 0),
    E38_M52_MS411DS1(CarModel.E38, EngineType.M52, MS411DS1.class, 0, 0),
    E38_M52_MS420DS0(CarModel.E38, EngineType.M52, MS420DS0.class, 0, 0),

    E38_M54_MS43(CarModel.E38, EngineType.M54, MS430DS0.class, 0, 0),


    E38_M62(CarModel.E38, EngineType.M62, ME72KWP0.class, 0, 0),
    /**
     * This entry shares ME72KWP0 with E38_M62 and differs only in engine type, so the two
     * descriptions differ only in their engine type text.
     */
    E38_M73(CarModel.E38, EngineType.M73, ME72KWP0.class, 0, 0),


    E65_M67M(CarModel.E65, EngineType.M67_M, D63MM670.class, 2005, 2009),
    E65_M67S(CarModel.E65, EngineType.M67_S, D63SM670.class, 2005, 2009),
    E65_N73M(CarModel.E65, EngineType.N73_M, N73_R0.class, 2003, 2008),
    E65_N73S(CarModel.E65, EngineType.N73_S, N73_L0.class, 2003, 2008),

    F01_N63_M(CarModel.F01, EngineType.N63_M, N63TU_R0.class, 2011, 0),
    F01_N63_S(CarModel.F01, EngineType.N63_S, N63TU_L0.class, 2011, 0),

    F30_D72N47A0(CarModel.F30, EngineType.N47, D72N47A0.class, 0, 0),
    F30_D72N57A0(CarModel.F30, EngineType.N57, D73N57E0.class, 0, 0),
    F30_D70B47A0(CarModel.F30, EngineType.B47, D70BX7A0.class, 2014, 0),
    F30_D83B47C0(CarModel.F30, EngineType.B47, D83BX7C0.class, 2014, 0),


    F30_D70B57A0(CarModel.F30, EngineType.B57, D70BX7A0.class, 2014, 0),
    F30_D83B57C0(CarModel.F30, EngineType.B57, D83BX7C0.class, 2014, 0),

    F30_MEVD1724(CarModel.F30, EngineType.N20, MEVD1724.class, 0, 0),
    F30_MEVD172(CarModel.F30, EngineType.N55, MEVD172.class, 2011, 2015),

    F10_D72N47A0(CarModel.F10, EngineType.N47, D72N47A0.class, 0, 0),
    F10_D75BX7A0(CarModel.F10, EngineType.N47, D75BX7A0.class, 0, 0),
    F10_D72N57A0(CarModel.F10, EngineType.N57, D73N57E0.class, 0, 0),


    F10_D70B47A0(CarModel.F10, EngineType.B47, D70BX7A0.class, 2014, 0),
    F10_D83B47C0(CarModel.F10, EngineType.B47, D83BX7C0.class, 2014, 0),

    F10_D70B57A0(CarModel.F10, EngineType.B57, D70BX7A0.class, 2014, 0),
    F10_D83B57C0(CarModel.F10, EngineType.B57, D83BX7C0.class, 2014, 0),

    F10_MEVD1724(CarModel.F10, EngineType.N20, MEVD1724.class, 0, 0),
    F10_MEVD172(CarModel.F10, EngineType.N55, MEVD172.class, 0, 0),

    F10_N63_M(CarModel.F10, EngineType.N63_M, N63TU_R0.class, 2012, 0),
    F10_N63_S(CarModel.F10, EngineType.N63_S, N63TU_L0.class, 2012, 0),

    F10_S63_M(CarModel.F10, EngineType.S63_M, S63TU_R0.class, 2012, 0),
    F10_S63_S(CarModel.F10, EngineType.S63_S, S63TU_L0.class, 2012, 0),

    E53_DDE40KW0(CarModel.E53, EngineType.M57, DDE40KW0.class, 2000, 2003),
    E53_D50M57A0(CarModel.E53, EngineType.M57, D50M57A0.class, 2003, 2006),
    E53_D50M57D0(CarModel.E53, EngineType.M57, D50M57D0.class, 2003, 2006),
    E53_D50M57C0(CarModel.E53, EngineType.M57, D50M57C0.class, 2003, 2006),
    E53_D50M57E0(CarModel.E53, EngineType.M57, D50M57E0.class, 2003, 2006),

    E53_D60M57A0(CarModel.E53, EngineType.M57, D60M57A0.class, 2003, 2006),

    E53_M54_MS43(CarModel.E53, EngineType.M54, MS430DS0.class, 2000, 2006),

    E53_M62(CarModel.E53, EngineType.M62, ME72KWP0.class, 1998, 2003),
    E53_N62(CarModel.E53, EngineType.N62, ME9N62.class, 2003, 2006),

    E70_N55_MEVD17KW(CarModel.E70, EngineType.N55, MEVD17KW.class, 2009, 0),
    E70_N55_MEVD176K(CarModel.E70, EngineType.N55, MEVD176K.class, 2009, 0),
    E70_N63(CarModel.E70, EngineType.N63, MSD85.class, 2009, 0),



    R56_DDE6_PSA(CarModel.R56, EngineType.W16, D60PSA0.class, 0, 2007),
    /**
     * The model field is CarModel.R56, and getValues filters on that field, so this entry is
     * offered only for R56 whatever its constant name says.
     */
    R50_DDE4_W17(CarModel.R56, EngineType.W17, D40TMCA.class, 2006, 2006),

    R56_N47(CarModel.R56, EngineType.N47, D72N47B0.class, 2007, 0),
    R56_N12(CarModel.R56, EngineType.N12, MEV17_2.class, 0, 0),
    R56_N14(CarModel.R56, EngineType.N14, MED17_2.class, 0, 0),
    R56_N16(CarModel.R56, EngineType.N16, MV1722.class, 0, 0),
    R56_N18(CarModel.R56, EngineType.N18, MVD1722.class, 0, 0),

    /**
     * The lone semicolon ends the constant list so that fields, the constructor and methods can
     * follow.
     */
    ;

    /**
     * The fields are assigned only in the constructor and never changed afterwards, so each
     * constant's data is fixed once the enum is loaded.
     */
    private CarModel model;
    private EngineType engineType;
    private Class<? extends Ecu> engineClass;
    /**
     * After construction both year fields hold the resolved bounds, not the 0 markers passed in
     * the constant declarations.
     */
    private int yearFrom;
    private int yearTo;

    // A year of 0 falls back to the model's own production year
    CarEngine(CarModel model, EngineType engineType, Class<? extends Ecu> engineClass, int yearFrom, int yearTo) {
        this.model = model;
        this.engineType = engineType;
        this.engineClass = engineClass;
        // For E81_N43, built with 2006 and 0, yearFrom stays 2006 and yearTo is read from
        // CarModel.E81, so the model's range must already be set when this enum initializes.
        this.yearFrom = yearFrom == 0 ? model.getYearFrom() : yearFrom;
        this.yearTo = yearTo == 0 ? model.getYearTo() : yearTo;
    }

    /**
     * Returns the entries whose model matches and whose resolved range contains year, bounds
     * included, in declaration order after AUTODETECT. If no entry matches, including when model
     * is null, the result holds only AUTODETECT. Each call builds a new list.
     */
    public static List<CarEngine> getValues(CarModel model, int year) {
        // A LinkedHashSet keeps insertion order, which holds AUTODETECT first. It also drops the
        // second AUTODETECT when the loop matches it again, for example for E90 in 2005.
        Set<CarEngine> set = new LinkedHashSet<>();
        set.add(AUTODETECT);
        for (CarEngine engine : CarEngine.values()) {
            // Enum constants are singletons, so == is enough to compare models. Example:
            // getValues(E53, 2003) includes E53_DDE40KW0 (2000 to 2003), every E53 D50 entry and
            // D60M57A0 (2003 to 2006), and E53_N62 (2003 to 2006).
            if (engine.model == model && year >= engine.yearFrom && year <= engine.yearTo) {
                set.add(engine);
            }
        }
        // The ordered set is copied into an ArrayList so callers get an indexable List in the same
        // order.
        List<CarEngine> list = new ArrayList<>();
        list.addAll(set);
        return list;
    }

    /**
     * Scans the constants for an exact, case-sensitive match on the constant name. Unlike valueOf,
     * it returns null instead of throwing for an unknown name. For a null name, equals(null) is
     * false on every constant, so the result is null as well.
     */
    public static CarEngine ofNullable(String name) {
        for (CarEngine engine : CarEngine.values()) {
            if (engine.name().equals(name)) {
                return engine;
            }
        }
        return null;
    }

    public CarModel getModel() {
        return model;
    }

    public EngineType getEngineType() {
        return engineType;
    }

    /**
     * Returns the class object itself, not an instance. Callers must create the control unit from
     * it if they need one.
     */
    public Class<? extends Ecu> getEngineClass() {
        return engineClass;
    }

    public int getYearFrom() {
        return yearFrom;
    }

    public int getYearTo() {
        return yearTo;
    }

    /**
     * AUTODETECT is labeled with its constant name alone. Every other entry combines its engine
     * type description with the control unit's simple class name. For E46_S54 this gives
     * EngineType.S54's description followed by " (MSS54DS0)", so entries that share an engine type
     * still get distinct labels.
     */
    public String getDescription() {
        if (this == AUTODETECT) return name();
        return engineType.getDescription() + " (" + engineClass.getSimpleName() + ")";
    }

}
