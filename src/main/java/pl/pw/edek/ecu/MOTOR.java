/*
 * Links motor-module identifiers to the ECU classes that handle them. The class is a BasicEcu
 * fixed to the MOTOR type and built around a CarAdapter. It holds four static tables of EcuId
 * entries, each pairing one key style with a concrete ECU class: a two-part key, a six-character
 * key, a two-character key and a four-character key. Two of the tables also carry a text label per
 * entry. Each of the four overridden protected getters hands one table to BasicEcu; nothing in
 * this class reads from the adapter or searches a table itself. The tables are static, so every
 * MOTOR instance shares the same four arrays.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.d2x.DDE22DS0;
import pl.pw.edek.ecu.dde.d3x.DDE30DS0;
import pl.pw.edek.ecu.dde.d4x.D40M57A1;
import pl.pw.edek.ecu.dde.d4x.D40TMCA;
import pl.pw.edek.ecu.dde.d4x.DDE40KW0;
import pl.pw.edek.ecu.dde.d4x.DDE41KR0;
import pl.pw.edek.ecu.dde.d5x.D50M47A;
import pl.pw.edek.ecu.dde.d5x.D50M47B1;
import pl.pw.edek.ecu.dde.d5x.D50M57A0;
import pl.pw.edek.ecu.dde.d5x.D50M57A1;
import pl.pw.edek.ecu.dde.d5x.D50M57B1;
import pl.pw.edek.ecu.dde.d5x.D50M57C0;
import pl.pw.edek.ecu.dde.d5x.D50M57D0;
import pl.pw.edek.ecu.dde.d5x.D50M57E0;
import pl.pw.edek.ecu.dde.d5x.D50M57E1;
import pl.pw.edek.ecu.dde.d5x.D51MM670;
import pl.pw.edek.ecu.dde.d5x.DDE50K47;
import pl.pw.edek.ecu.dde.m57.D60M47A0;
import pl.pw.edek.ecu.dde.m57.D60M57A0;
import pl.pw.edek.ecu.dde.m57.D60M57D0;
import pl.pw.edek.ecu.dde.m57.D60PSA0;
import pl.pw.edek.ecu.dde.m57.D60TMCA;
import pl.pw.edek.ecu.dde.m57.D62M57A0;
import pl.pw.edek.ecu.dde.m57.D62M57B0;
import pl.pw.edek.ecu.dde.m57.D63MM670;
import pl.pw.edek.ecu.dde.diesel7x.D70N47A0;
import pl.pw.edek.ecu.dde.diesel7x.D70N47B0;
import pl.pw.edek.ecu.dde.diesel7x.D71N47A0;
import pl.pw.edek.ecu.dde.diesel7x.D71N47B0;
import pl.pw.edek.ecu.dde.diesel7x.D71N47C0;
import pl.pw.edek.ecu.dde.diesel7x.D71N47D0;
import pl.pw.edek.ecu.dde.diesel7x.D72N47B0;
import pl.pw.edek.ecu.dde.diesel7x.D73N47A0;
import pl.pw.edek.ecu.dde.diesel7x.D73N57B0;
import pl.pw.edek.ecu.dde.diesel7x.D73N57C0;
import pl.pw.edek.ecu.dde.diesel7x.D73N57D0;
import pl.pw.edek.ecu.dde.diesel.D70BX7A0;
import pl.pw.edek.ecu.dde.diesel.D72N47A0;
import pl.pw.edek.ecu.dde.diesel.D72N47A0_N57;
import pl.pw.edek.ecu.dde.diesel.D73N57A0;
import pl.pw.edek.ecu.dde.diesel.D73N57E0;
import pl.pw.edek.ecu.dde.diesel.D75BX7A0;
import pl.pw.edek.ecu.dde.diesel.D83BX7C0;
import pl.pw.edek.ecu.dde.g.d9x.D94BX7A0;
import pl.pw.edek.ecu.dme.dm.DM5212R5;
import pl.pw.edek.ecu.dme.dm.DM5212R6;
import pl.pw.edek.ecu.dme.dm.DM524DS0;
import pl.pw.edek.ecu.dme.dm.DM528DS0;
import pl.pw.edek.ecu.dme.dm.DM528DS3;
import pl.pw.edek.ecu.dme.fseries.dme.DME8FF_R;
import pl.pw.edek.ecu.dme.fseries.dme.DME98_R;
import pl.pw.edek.ecu.dme.fseries.dme.DME9FF_R;
import pl.pw.edek.ecu.dme.fseries.dme.DME_BX8;
import pl.pw.edek.ecu.dme.fseries.dme.DME_BX8_B48;
import pl.pw.edek.ecu.dme.f.edme.EDMEI1;
import pl.pw.edek.ecu.dme.fseries.mev.MEVD172;
import pl.pw.edek.ecu.dme.fseries.mev.MEVD1724;
import pl.pw.edek.ecu.dme.fseries.mev.MEVD1725;
import pl.pw.edek.ecu.dme.fseries.mev.MEVD172Y;
import pl.pw.edek.ecu.dme.fseries.mev.N55_ALP;
import pl.pw.edek.ecu.dme.fseries.mev.N63TU_R0;
import pl.pw.edek.ecu.dme.fseries.mev.S55;
import pl.pw.edek.ecu.dme.fseries.mev.S63TU_R0;
import pl.pw.edek.ecu.dme.f.msd.MSD85L6;
import pl.pw.edek.ecu.dme.f.msd.MSD85YL6;
import pl.pw.edek.ecu.dme.f.msd.MSD87;
import pl.pw.edek.ecu.dme.f.msd.MSD87_R0;
import pl.pw.edek.ecu.dme.fseries.msv.MSV90;
import pl.pw.edek.ecu.dme.me.ME72KWP0;
import pl.pw.edek.ecu.dme.me.ME72KWP1;
import pl.pw.edek.ecu.dme.me.ME9E65_6;
import pl.pw.edek.ecu.dme.me.ME9K_NG4;
import pl.pw.edek.ecu.dme.me.ME9N45;
import pl.pw.edek.ecu.dme.me.ME9N62;
import pl.pw.edek.ecu.dme.me.ME9N62_2;
import pl.pw.edek.ecu.dme.me.N62_TUE;
import pl.pw.edek.ecu.dme.me.N62_TUE2;
import pl.pw.edek.ecu.dme.me.N73_R0;
import pl.pw.edek.ecu.dme.mev.ME17N45;
import pl.pw.edek.ecu.dme.mev.MED17_2;
import pl.pw.edek.ecu.dme.mev.MED17_2N;
import pl.pw.edek.ecu.dme.mev.MEV17N46;
import pl.pw.edek.ecu.dme.mev.MEV17_2;
import pl.pw.edek.ecu.dme.mev.MEV17_2N;
import pl.pw.edek.ecu.dme.mev.MEV9N46;
import pl.pw.edek.ecu.dme.mev.MEV9N46L;
import pl.pw.edek.ecu.dme.mev.MEVD174K;
import pl.pw.edek.ecu.dme.mev.MEVD176K;
import pl.pw.edek.ecu.dme.mev.MEVD17KW;
import pl.pw.edek.ecu.dme.mev.MV1722;
import pl.pw.edek.ecu.dme.mev.MVD1722;
import pl.pw.edek.ecu.dme.ms.BMS46DS0;
import pl.pw.edek.ecu.dme.ms.BMS46DS1;
import pl.pw.edek.ecu.dme.ms.MS411DS1;
import pl.pw.edek.ecu.dme.ms.MS420DS0;
import pl.pw.edek.ecu.dme.ms.MS430DS0;
import pl.pw.edek.ecu.dme.ms.MS450DS0;
import pl.pw.edek.ecu.dme.ms.MSS52DS0;
import pl.pw.edek.ecu.dme.ms.MSS52DS1;
import pl.pw.edek.ecu.dme.ms.MSS54DS0;
import pl.pw.edek.ecu.dme.ms.MSS60;
import pl.pw.edek.ecu.dme.ms.MS_S65;
import pl.pw.edek.ecu.dme.ms.MS_S65_2;
import pl.pw.edek.ecu.dme.ms.MS_S65_3;
import pl.pw.edek.ecu.dme.msd8x.MSD80;
import pl.pw.edek.ecu.dme.msd8x.MSD80N43;
import pl.pw.edek.ecu.dme.msd8x.MSD85;
import pl.pw.edek.ecu.dme.msv.MSV70;
import pl.pw.edek.ecu.dme.msv.MSV80;
import pl.pw.edek.ecu.xbms.X_BMSO1;
import pl.pw.edek.ecu.xbms.X_BMSX;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Holds only configuration: there are no instance fields and no logic beyond the constructor and
 * the four getters. Supporting another engine module here means adding an EcuId entry to the table
 * whose key style fits, with its handling class imported above. The same class may be listed under
 * many keys and in more than one table.
 */
public class MOTOR extends BasicEcu {
    /**
     * Takes the adapter it is given and creates no table per instance. All four arrays are static
     * and are built once, when the class is initialised.
     */
    public MOTOR(final CarAdapter carAdapter) {
        // Passing EcuType.MOTOR here is what ties the class to the motor type, and the caller
        // can't choose another. No EcuId entry below carries a type of its own.
        super(carAdapter, EcuType.MOTOR);
    }

    public static final EcuId IDENTIFIERS[] = new EcuId[]{
            EcuId.of("3036", "3731", ME72KWP0.class, "M62 E53"),

            // Silniki Diesla DDE 5.0
            EcuId.of("0058", "0012", D50M47B1.class, "E83 Dieselelektronik DDE 5 4 Zylinder M47 TÜ"),
            EcuId.of("0058", "001E", D50M47A.class, "E46 Dieselelektronik DDE 5 4 Zylinder M47 TÜ"),
            EcuId.of("0058", "001F", D50M47A.class, "E46 Dieselelektronik DDE 5 4 Zylinder M47 TÜ"),
            EcuId.of(".JB.", "0030", D50M47B1.class, "E46 Dieselelektronik DDE 5 4 Zylinder M47 TÜ EU4"),
            EcuId.of(".JB.", "0040", D50M47B1.class, "E46 Dieselelektronik DDE 5 4 Zylinder M47 TÜ EU4 Cabrio"),
            EcuId.of(".JC.", "001E", D50M47A.class, "E46 Dieselelektronik DDE 5 4 Zylinder M47 TÜ uL"),
            EcuId.of(".JC.", "0030", D50M47B1.class, "E46 Dieselelektronik DDE 5 4 Zylinder M47 TÜ EU4"),
            EcuId.of("0058", "0014", DDE50K47.class, "E46 Dieselelektronik DDE 5 4 Zylinder M47 TÜ"),
            EcuId.of("0058", "000A", DDE50K47.class, "E46 Dieselelektronik DDE 5 4 Zylinder M47 TÜ"),
            // Silniki Diesla DDE 5.0
            EcuId.of("0059", "0010", D50M57A0.class, "E65 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".59.", "0010", D50M57A0.class, "E65 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JE.", "0010", D50M57C0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JE.", "0011", D50M57C0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JE.", "0012", D50M57E0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JE.", "0013", D50M57E0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JE.", "0014", D50M57E0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JE.", "0070", D50M57D0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JE.", "0071", D50M57E0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JF.", "0010", D50M57D0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JF.", "0011", D50M57E0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JF.", "0012", D50M57E0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JF.", "0013", D50M57E0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of(".JF.", "0014", D50M57E0.class, "E60 Dieselelektronik DDE 5 6 Zylinder M57"),
            EcuId.of("0059", "0020", D50M57A1.class, "E46 Dieselelektronik DDE 5 6 Zylinder M57 TÜ"),
            EcuId.of(".59.", "0020", D50M57A1.class, "E46 Dieselelektronik DDE 5 6 Zylinder M57 TÜ"),
            EcuId.of(".59.", "0040", D50M57B1.class, "E53 Dieselelektronik DDE 5 6 Zylinder M57 TÜ"),
            EcuId.of(".59.", "0041", D50M57E1.class, "E83 Dieselelektronik DDE 5 6 Zylinder M57 TÜ EU3-MT"),
            EcuId.of(".JD.", "0040", D50M57B1.class, "E83 Dieselelektronik DDE 5 6 Zylinder M57 TÜ EU3-AT EU4"),
            EcuId.of(".JD.", "0041", D50M57E1.class, "E83 Dieselelektronik DDE 5 6 Zylinder M57 TÜ EU3-AT EU4"),
            EcuId.of(".JD.", "0042", D50M57E1.class, "E46 Dieselelektronik DDE 5 6 Zylinder M57 TÜ EU4"),
            EcuId.of(".JD.", "0050", D50M57E1.class, "E46 Dieselelektronik DDE 5 6 Zylinder M57 TÜ EU4 Cabrio"),
            // Silniki DDE 5.0 Master
            EcuId.of("005A", "0010", D51MM670.class, "Dieselelektronik DDE 5 8 Zylinder M67 Master"),
            EcuId.of(".5A.", "0010", D51MM670.class, "Dieselelektronik DDE 5 8 Zylinder M67 Master"),
            EcuId.of(".5A.", "0011", D51MM670.class, "Dieselelektronik DDE 5 8 Zylinder M67 Master"),
            // Silniki Diesla DDE 6.0
            EcuId.of(".LP.", "0010", D60M47A0.class, "E87 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2"),
            EcuId.of(".LP.", "0011", D60M47A0.class, "E87 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2"),
            EcuId.of(".LP.", "0012", D60M47A0.class, "E87 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2"),
            EcuId.of(".LP.", "0020", D60M47A0.class, "E90 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2"),
            EcuId.of(".LP.", "0021", D60M47A0.class, "E90 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2"),
            EcuId.of(".LP.", "0030", D60M47A0.class, "E83 Dieselelektronik DDE 6 4 Zylinder E83 M47 TÜ2"),
            EcuId.of(".LP.", "0031", D60M47A0.class, "E83 Dieselelektronik DDE 6 4 Zylinder E83 M47 TÜ2"),
            EcuId.of(".LQ.", "0010", D60M47A0.class, "E87 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2 uL"),
            EcuId.of(".LQ.", "0011", D60M47A0.class, "E87 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2 uL"),
            EcuId.of(".LQ.", "0012", D60M47A0.class, "E87 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2 uL"),
            EcuId.of(".LQ.", "0020", D60M47A0.class, "E90 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2 uL"),
            EcuId.of(".LQ.", "0021", D60M47A0.class, "E90 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2 uL"),
            EcuId.of(".LQ.", "0022", D60M47A0.class, "E90 Dieselelektronik DDE 6 4 Zylinder M47 TÜ2 uL"),
            EcuId.of(".NE.", "0010", D60TMCA.class, "R50 Dieselelektronik R50 TMC EU4"),
            EcuId.of(".NE.", "0020", D60PSA0.class, "R56 Dieselelektronik R56 PSA EU4"),
            EcuId.of(".DV.", "0020", D60PSA0.class, "R56 Dieselelektronik R56 PSA EU4"),
            EcuId.of(".DV.", "0021", D60PSA0.class, "R56 Dieselelektronik R56 PSA EU4"),
            EcuId.of(".DV.", "0022", D60PSA0.class, "R56 Dieselelektronik R56 PSA EU4"),
            EcuId.of(".LR.", "0010", D60M57D0.class, "E60 Dieselelektronik DDE 6 6 Zylinder M57 TOP"),
            EcuId.of(".LR.", "0011", D60M57D0.class, "E60 Dieselelektronik DDE 6 6 Zylinder M57 TOP"),
            EcuId.of(".LR.", "0020", D60M57D0.class, "E53 Dieselelektronik DDE 6 6 Zylinder M57 CSF"),
            EcuId.of(".LR.", "0060", D60M57A0.class, "E90 Dieselelektronik DDE 6 6 Zylinder M57 TÜ2 uL"),
            EcuId.of(".LS.", "0010", D62M57B0.class, "E65 Dieselelektronik DDE 6 6 Zylinder M57 TÜ2"),
            EcuId.of(".LS.", "0011", D62M57B0.class, "E60 Dieselelektronik DDE 6 6 Zylinder M57 TÜ2"),
            EcuId.of(".LS.", "0012", D62M57B0.class, "E90 Dieselelektronik DDE 6 6 Zylinder M57 TÜ2"),
            EcuId.of(".LS.", "0020", D62M57B0.class, "E60 Dieselelektronik DDE 6 6 Zylinder M57 TÜ2"),
            EcuId.of(".LS.", "0030", D62M57B0.class, "E90 Dieselelektronik DDE 6 6 Zylinder M57 TÜ2"),
            EcuId.of(".LS.", "0050", D62M57A0.class, "E90 Dieselelektronik DDE 6 6 Zylinder M57 TÜ2 TOP"),
            // Silniki DDE 6.3 Master TÜ
            EcuId.of(".LT.", "0010", D63MM670.class, "E65 Dieselelektronik DDE 6 8 Zylinder M67 TÜ Master"),
            EcuId.of(".LT.", "0011", D63MM670.class, "E65 Dieselelektronik DDE 6 8 Zylinder M67 TÜ Master"),

            // Silniki Diesla DDE 7.x
            EcuId.of(".WA.", "0010", D70N47A0.class, "E90 Dieselelektronik DDE 7.0 4 Zylinder N47 uL"),
            EcuId.of(".WA.", "0011", D70N47A0.class, "E90 Dieselelektronik DDE 7.0 4 Zylinder N47 uL"),
            EcuId.of(".WA.", "0020", D70N47B0.class, "E90 Dieselelektronik DDE 7.0 4 Zylinder N47 uL EU5"),
            EcuId.of(".WB.", "0001", D71N47A0.class, "E60 N47"),
            EcuId.of(".WB.", "0010", D71N47A0.class, "E90 Dieselelektronik DDE 7.1 4 Zylinder N47 oL"),
            EcuId.of(".WB.", "0011", D71N47A0.class, "E90 Dieselelektronik DDE 7.1 4 Zylinder N47 oL"),
            EcuId.of(".WB.", "0020", D71N47B0.class, "E83 Dieselelektronik DDE 6 4 Zylinder N47 oL (11 hex)"),
            EcuId.of(".WB.", "0030", D71N47A0.class, "E87 Dieselelektronik DDE 7.1 4 Zylinder N47 TL"),
            EcuId.of(".WB.", "0040", D71N47C0.class, "E90 Dieselelektronik DDE 7.1 4 Zylinder N47 oL EU5"),
            EcuId.of(".WB.", "0050", D71N47D0.class, "E83 Dieselelektronik DDE 7.1 4 Zylinder N47 oL EU5"),
            EcuId.of(".WB.", "0060", D71N47C0.class, "E87 Dieselelektronik DDE 7.1 4 Zylinder N47 TL EU5"),
            EcuId.of(".WE.", "0010", D72N47B0.class, "E90 Dieselelektronik DDE 7.21 4 Zylinder N47TÜ oL"),
            EcuId.of(".XY.", "0020", D73N47A0.class, "E84 Dieselelektronik DDE 7.31 4 Zylinder N47 D20T1"),
            EcuId.of(".ZZ.", "0010", D72N47B0.class, "R56 Dieselelektronik DDE 7.01 4 Zylinder N47C"),
            EcuId.of(".ZZ.", "0020", D72N47B0.class, "E90 Dieselelektronik DDE 7.01 4 Zylinder N47TÜ oL"),
            EcuId.of(".ZZ.", "0030", D72N47B0.class, "- Dieselelektronik DDE 7.01 Workhorse MV"),
            // Silniki Diesla DDE N57
            EcuId.of(".WD.", "0010", D73N57B0.class, "E90 Dieselelektronik DDE 7.3  6 Zylinder N57"),
            EcuId.of(".WD.", "0030", D73N57C0.class, "E90 Dieselelektronik DDE 7.3  6 Zylinder M57TUE2US"),
            EcuId.of(".XY.", "0010", D73N57D0.class, "E71 Dieselelektronik DDE 7.31 6 Zylinder N57"),
            EcuId.of(".XY.", "0030", D73N57D0.class, "- Dieselelektronik DDE 7.31 Workhorse PV"),

            // Silniki Benzynowe MSD 8x
            EcuId.of(".66.", "0000", MSD80N43.class, "Motorelektronik MS 80 4 Zylinder N43"),
            EcuId.of(".66.", "0010", MSD80N43.class, "Motorelektronik MS 80 4 Zylinder N43"),
            EcuId.of(".TP.", "0000", MSD80N43.class, "Motorelektronik MS 80 4 Zylinder N43"),
            EcuId.of(".TP.", "0010", MSD80N43.class, "Motorelektronik MS 80 4 Zylinder N43"),
            EcuId.of(".32.", "0000", MSD80.class, "E63 Motorelektronik MS 70 6 Zylinder N54"),
            EcuId.of(".33.", "0000", MSD80.class, "E63 Motorelektronik MS 80 6 Zylinder N53/N54"),
            EcuId.of(".A1.", "0000", MSD80.class, "E70 Motorelektronik MS 81 6 Zylinder N53/N54"),

            EcuId.of(".98.", "0001", MSD85.class, "E70 Motorelektronik MS 85 8 Zylinder S63"),
            EcuId.of(".99.", "0001", MSD85.class, "E71 Motorelektronik MS 85 8 Zylinder N63"),

            // Silniki Benzynowe MS 45
            EcuId.of(".1C.", "0000", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".1C.", "0001", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".1C.", "000A", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".1C.", "0010", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".1C.", "0011", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".CE.", "0000", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".CE.", "0001", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".CE.", "000A", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".CE.", "0010", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),
            EcuId.of(".CE.", "0011", MS450DS0.class, "Motorelektronik MS 45 6 Zylinder M54"),

            EcuId.of(".1E.", "0001", ME17N45.class, "Motorelektronik ME 17.2.1 4 Zylinder N45"),

            // Silniki Benzynowe N46
            EcuId.of(".1D.", "0000", MEV17N46.class, "Motorelektronik ME V17.2.1 4 Zylinder N46"),
            EcuId.of(".1D.", "0001", MEV17N46.class, "Motorelektronik ME V17.2.1 4 Zylinder N46"),
            EcuId.of(".2L.", "0001", MEV9N46L.class, "Motorelektronik ME9.2 4 Zylinder N46"),
            EcuId.of(".2L.", "0011", MEV9N46L.class, "Motorelektronik ME9.2 4 Zylinder N46"),
            EcuId.of(".3L.", "0011", MEV9N46L.class, "Motorelektronik ME9.2 4 Zylinder N46"),
            EcuId.of(".1L.", "0001", MEV9N46.class, "E46 Motorelektronik ME9.2 4 Zylinder N46"),

            EcuId.of(".34.", "0000", MSV70.class, "Motorelektronik MS 70 6 Zylinder N52"),
            EcuId.of(".34.", "0100", MSV70.class, "Motorelektronik MS 70 6 Zylinder N52"),

            // Silniki Benzynowe MSV80
            EcuId.of(".67.", "0000", MSV80.class, "Motorelektronik MS 80 6 Zylinder N51"),
            EcuId.of(".MW.", "0000", MSV80.class, "Motorelektronik MS 80 6 Zylinder N51/N52K"),

            // Silniki Benzynowe ME VD17.2
            EcuId.of(".23.", "0001", MEVD174K.class, "Motorelektronik ME VD17.2.4 4 Zylinder N20"),
            EcuId.of(".ZJ.", "0001", MEVD174K.class, "Motorelektronik ME VD17.2.9 4 Zylinder N20"),

            // Silniki Benzynowe R56
            EcuId.of(".DM.", "0002", MVD1722.class, "R56 Motorelektronik ME VD17.2.2 4 Zylinder N18"),
            EcuId.of(".YS.", "0002", MVD1722.class, "R56 Motorelektronik ME VD17.2.7 4 Zylinder N18"),
            EcuId.of(".M1.", "0001", MV1722.class, "R56 Motorelektronik ME V 17.2.2 4 Zylinder N16"),
            // MINI VVT
            EcuId.of(".PL.", "0001", MEV17_2N.class, "R56 Motorelektronik ME V17 VVT"),
            EcuId.of(".PL.", "0002", MEV17_2.class, "R56 Motorelektronik ME V17 VVT"),
            EcuId.of(".PL.", "0010", MEV17_2N.class, "R56 Motorelektronik ME V17 VVT"),

            // MINI GDI
            EcuId.of(".PK.", "0001", MED17_2.class, "R56 Motorelektronik ME V17 GDI"),
            EcuId.of(".PK.", "0002", MED17_2N.class, "R56 Motorelektronik ME V17 GDI"),
            EcuId.of(".PK.", "0010", MED17_2.class, "R56 Motorelektronik ME V17 GDI"),

            // Silniki Benzynowe ME VD17.2 N55
            EcuId.of(".MV.", "0001", MEVD17KW.class, "Motorelektronik ME VD17.2   6 Zylinder N55"),
            EcuId.of(".MV.", "0002", MEVD176K.class, "Motorelektronik ME VD17.2.6 6 Zylinder N55"),
            EcuId.of(".YQ.", "0001", MEVD176K.class, "Motorelektronik ME VD17.2.6 6 Zylinder N55 Bosch Hochdruckpumpe"),

            // Silniki Benzynowe ME 9
            EcuId.of(".2M.", "0020", ME9N62_2.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".4Q.", "0020", ME9N62_2.class, "Motorelektronik ME 9  8 Zylinder N62 OBD05"),
            EcuId.of(".0Q.", "0014", ME9N62.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".2Q.", "0014", ME9N62.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".2Q.", "0020", ME9N62.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".0Q.", "000C", ME9E65_6.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".0Q.", "000D", ME9E65_6.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".0Q.", "000E", ME9E65_6.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".0Q.", "000F", ME9E65_6.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".0Q.", "0103", ME9E65_6.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".2Q.", "000E", ME9E65_6.class, "Motorelektronik ME 9  8 Zylinder N62"),
            EcuId.of(".0R.", "000E", N73_R0.class, "E65 Motorelektronik ME 9 12 Zylinder N73 Master"),
            EcuId.of(".0R.", "000F", N73_R0.class, "E65 Motorelektronik ME 9 12 Zylinder N73 Master"),
            EcuId.of(".0R.", "0010", N73_R0.class, "E65 Motorelektronik ME 9 12 Zylinder N73 Master"),
            EcuId.of(".0R.", "0011", N73_R0.class, "E65 Motorelektronik ME 9 12 Zylinder N73 Master"),
            EcuId.of(".5Q.", "0020", N62_TUE.class, "Motorelektronik ME 9  8 Zylinder N62 TUE"),
            EcuId.of(".7Q.", "0020", N62_TUE2.class, "Motorelektronik ME 9  8 Zylinder N62 TUE2"),

            EcuId.of(".0W.", "000F", ME9K_NG4.class, "E46 Motorelektronik ME9.2 4 Zylinder N45"),
            EcuId.of(".0L.", "000F", ME9K_NG4.class, "E46 Motorelektronik ME9.2 4 Zylinder N45"),
            EcuId.of(".0L.", "000E", ME9K_NG4.class, "E46 N42"),
            EcuId.of(".0W.", "0010", ME9N45.class, "E46 Motorelektronik ME9.2 4 Zylinder N45"),
            EcuId.of(".2W.", "000F", ME9N45.class, "E46 Motorelektronik ME9.2 4 Zylinder N45"),

            //BMW E60 MS S65 S85
            EcuId.of(".JY.", "0000", MS_S65.class, "E60 Motorelektronik MS S65 10 Zylinder S85 MJ2005"),
            EcuId.of(".JY.", "0001", MS_S65_2.class, "E60 Motorelektronik MS S65 10 Zylinder S85 MJ2006"),
            EcuId.of(".JY.", "0002", MS_S65_3.class, "E60 Motorelektronik MS S65 10 Zylinder S85 CO2"),

            // MSS60
            EcuId.of(".JZ.", "0000", MSS60.class, "Motorelektronik MSS60 8 Zylinder S65"),
    };

    /**
     * Uses the three-argument EcuId.of: one six-character key, the class and a label, with no
     * second key. Keys are distinct within the table, but classes repeat heavily. D83BX7C0 answers
     * to eight keys, from "0F1FE8" to "0F267C", and DME8FF_R to nineteen, from "0F2422" to
     * "0F2930". Neighbouring keys can still name different classes: "0F1D20" and "0F1D24" give
     * DME_BX8, but "0F1D22" between them gives DME_BX8_B48. So a class has to be read from its own
     * entry, not inferred from nearby keys. The array is private and leaves the class only through
     * getEcuIdsUds.
     */
    private static final EcuId IDENTIFIERS_UDS[] = new EcuId[]{

            // Silniki Diesla
            EcuId.of("0F1740", D72N47A0.class, "F25 Dieselelektronik DDE 7.2 4 Zylinder N47 TÜ"),
            EcuId.of("0F18A0", D72N47A0.class, "F25 Dieselelektronik DDE 7.01 4 Zylinder N47 TÜ uL/oL"),
            EcuId.of("0F1920", D72N47A0_N57.class, "F10 Dieselelektronik DDE 7.41 6 Zylinder N57 TÜ uL/oL"),
            EcuId.of("0F10A0", D73N57A0.class, "F01 Dieselelektronik DDE 7.3 6 Zylinder N57"),

            EcuId.of("0F17B0", D73N57E0.class, "F10 Dieselelektronik DDE 7.31 6 Zylinder N57 oL"),
            EcuId.of("0F17B4", D73N57E0.class, "F10 Dieselelektronik DDE 7.31 4 Zylinder N57"),
            EcuId.of("0F17B8", D73N57E0.class, "F10 Dieselelektronik DDE 7.31 6 Zylinder N57"),
            EcuId.of("0F17BC", D73N57E0.class, "F10 Dieselelektronik DDE 7.31 6 Zylinder N57"),
            EcuId.of("0F1EF0", D73N57E0.class, "F15 Dieselelektronik DDE 7.51 6 Zylinder N57"),

            //Dieselelektronik DDE 7.xx
            EcuId.of("0F1F90", D70BX7A0.class, "F30 Dieselelektronik DDE 7.01 N47 TÜ UL/OL"),
            EcuId.of("0F1FA0", D70BX7A0.class, "F30 Dieselelektronik DDE 7.41 N57 TÜ OL"),
            EcuId.of("0F1F70", D75BX7A0.class,
                    "F30 Dieselelektronik DDE 7.31 N47/N57 TÜ Top"),
            EcuId.of("0F1F80", D75BX7A0.class,
                    "F30 Dieselelektronik DDE 7.51 N47/N57 TÜ Top"),

            EcuId.of("0F1FE8", D83BX7C0.class, "G11 Dieselelektronik DDE 8.32 35up"),
            EcuId.of("0F1FF0", D83BX7C0.class, "G30 Dieselelektronik DDE 8.02 35up"),
            EcuId.of("0F1FF4", D83BX7C0.class, "F34 Dieselelektronik DDE 8.12 Pre35up"),
            EcuId.of("0F1FF8", D83BX7C0.class, "F60 Dieselelektronik DDE 8.02 Pre35up"),

            EcuId.of("0F2670", D83BX7C0.class, "F55 Dieselelektronik DDE 8.03 LU NeMo"),
            EcuId.of("0F2674", D83BX7C0.class, "F40 Dieselelektronik DDE 8.53 LU NeMo"),
            EcuId.of("0F2678", D83BX7C0.class, "G30 Dieselelektronik DDE 8.03 35up NeMo"),
            EcuId.of("0F267C", D83BX7C0.class, "G14 Dieselelektronik DDE 8.53 35up NeMo"),

            EcuId.of("0F2C80", D94BX7A0.class, "U06 Dieselelektronik DDE 9 BMW ZM-E-61 Seidel"),

            // Silniki Benzynowe
            EcuId.of("0F1810", MEVD1724.class, "F25 Motorelektronik ME V 17.2.4 4 Zylinder N20"),
            EcuId.of("0F17F0", MEVD1725.class, "F20 Motorelektronik ME V 17.25 4 Zylinder N13"),

            EcuId.of("0F13F0", MEVD172.class, "F01 Motorelektronik ME V17.2 6 Zylinder N55"),
            EcuId.of("0F1910", MEVD172Y.class, "Motorelektronik ME VD17.2  6 Zylinder MSA/Hybrid"),

            EcuId.of("0F1EA0", S55.class, "F80 Motorelektronik ME VD172.6 für 6 Zylinder M-GmbH"),
            EcuId.of("0F2220", N55_ALP.class,
                    "F30 Motorelektronik ME VD172.6 für 6 Zylinder Alpina B3, BMW EA-362 Brandt"),
            EcuId.of("0F1D20", DME_BX8.class, "Motorelektronik ME VD172.3 B38"),
            EcuId.of("0F1D22", DME_BX8_B48.class, "Motorelektronik ME VD172.3 B48 BN2020"),
            EcuId.of("0F1D24", DME_BX8.class, "Motorelektronik ME VD172.3 B38"),
            EcuId.of("0F1D26", DME_BX8.class, "Motorelektronik ME VD17.2.R B38-Hybrid SP2013"),

            EcuId.of("0F13E0", MSV90.class, "Motorelektronik MS 90 6 Zylinder N52 TÜ"),

            // Silniki Benzynowe DME8
            EcuId.of("0F2422", DME8FF_R.class, "Motorelektronik DME-840R B48TUE0 SP2015 BMW EA-362 Brandt"),
            EcuId.of("0F2424", DME8FF_R.class, "Motorelektronik DME-84R B48TUE0 SP2011 BMW EA-362 Brandt"),
            EcuId.of("0F2426", DME8FF_R.class, "Motorelektronik DME840 B48 S15a"),

            EcuId.of("0F2427", DME8FF_R.class, "Motorelektronik DME841 B48 BN2020"),
            EcuId.of("0F2428", DME8FF_R.class, "Motorelektronik DME861 B58 BN2020"),

            EcuId.of("0F2429", DME8FF_R.class, "Motorelektronik DME-86R B58TUE0 SP2011 BMW EA-362 Brandt"),
            EcuId.of("0F242A", DME8FF_R.class, "Motorelektronik DME860 B58 S15a"),
            EcuId.of("0F242C", DME8FF_R.class, "Motorelektronik DME880 N63 TU2"),
            EcuId.of("0F242E", DME8FF_R.class, "Motorelektronik DME8C0 N74 TU"),

            EcuId.of("0F2460", DME8FF_R.class, "Motorelektronik DME8.8  8 Zylinder"),

            EcuId.of("0F25A0", DME8FF_R.class, "Motorelektronik DME8.x.T B38 TÜ"),
            EcuId.of("0F25A2", DME8FF_R.class, "Motorelektronik DME8.x.T B48 TÜ"),

            EcuId.of("0F26B4", DME8FF_R.class, "Motorelektronik DME8.6T.0 B58TÜ SP2018 "),
            EcuId.of("0F26B8", DME8FF_R.class, "Motorelektronik DME8.8T.0 N63TÜ3 SP2018"),
            EcuId.of("0F26BC", DME8FF_R.class, "Motorelektronik DME8.CT.0 N74TÜ2 SP2015"),
            EcuId.of("0F26E0", DME8FF_R.class, "Motorelektronik DME8.4T.0 B48TÜ SP2018"),
            EcuId.of("0F26E4", DME8FF_R.class, "Motorelektronik DME8.3T.0 B38TÜ SP2018"),
            EcuId.of("0F26E8", DME8FF_R.class, "Motorelektronik DME8.T0 für 6 Zylinder"),
            EcuId.of("0F2930", DME8FF_R.class, "Motorelektronik DME-86T0H B58TUE1-Hybrid SP2018 BMW EA-362 Brandt"),

            // Silniki Benzynowe MSD 85
            EcuId.of("0F1090", MSD85L6.class, "Motorelektronik MSD 85 8 Zylinder N63 BMW EA-41 Keller"),
            EcuId.of("0F1780", MSD85YL6.class,
                    "F04 Motorelektronik MSD 85 8 Zylinder N63 Hybrid BMW EA-413 Vogel"),

            // Silniki Benzynowe MSD 87
            EcuId.of("0F1370", MSD87.class, "Motorelektronik MSD 87 6 Zylinder N54 BMW EA-41 Keller"),
            EcuId.of("0F1380", MSD87_R0.class,
                    "Motorelektronik MSD 87 12 Zylinder N74 Master BMW EA-41 Keller"),

            // Silniki Benzynowe ME VD17.2 Master N63
            EcuId.of("0F1A20", N63TU_R0.class,
                    "Motorelektronik ME VD17.2   8 Zylinder N63 TÜ Master BMW EA-360 Winter"),

            // Silniki Benzynowe ME VD17.2 Master S63
            EcuId.of("0F1A10", S63TU_R0.class,
                    "Motorelektronik ME VD17.2   8 Zylinder S63 TÜ Master BMW EA-360 Winter"),
            // Silniki Benzynowe DME9
            EcuId.of("0F28E0", DME9FF_R.class,
                    "U06 Motorelektronik DME9 B38TÜ2, B48TÜ2 und B58TÜ2 für SP2021 und SP2018 BMW EA-362 Brandt"),
            EcuId.of("0F2E00", DME98_R.class,
                    "G09 Motorelektronik DME-980 S68B44T0(-Hybrid) SP2021 Master"),

            // eDME
            EcuId.of("0F19E0", EDMEI1.class,
                    "I01 Elektrische Digitale Motorelektronik eDME BMW EA-412 Hartmann"),

            // Silniki Motocykli
            EcuId.of("0F8B00", X_BMSX.class, "Motorrad Motorsteuerung BMSX"),
            EcuId.of("0F8B50", X_BMSO1.class, "Motorrad Motorsteuerung BMSO"),
    };

    /**
     * Built with EcuId.ofDs2, which takes just a two-character key and the class, so these entries
     * have no label. Two keys can point to one class: "09" and "0H" both give DM5212R5, and "11"
     * and "16" both give MS411DS1. Some classes here also appear in IDENTIFIERS_KWP_OLD under a
     * four-character key. DM524DS0 is listed under "07" here and "0710" there, MSS54DS0 under "1B"
     * here and "1B30" among others there, and BMS46DS0 under "61" here and "6107" or "6110" there.
     * All sixteen keys are distinct.
     */
    private static final EcuId IDENTIFIERS_DS2[] = new EcuId[]{
            EcuId.ofDs2("09", DM5212R5.class),
            EcuId.ofDs2("0H", DM5212R5.class),
            EcuId.ofDs2("0E", DM5212R6.class),
            // Silniki Benzynowe DME
            EcuId.ofDs2("07", DM524DS0.class),
            EcuId.ofDs2("06", DM528DS0.class),
            EcuId.ofDs2("0B", DM528DS3.class),
            // Silniki Benzynowe MS 41, MS 42, MS 43
            EcuId.ofDs2("11", MS411DS1.class),
            EcuId.ofDs2("16", MS411DS1.class),
            EcuId.ofDs2("15", MS420DS0.class),
            EcuId.ofDs2("19", MS430DS0.class),
            // Silniki Benzynowe BMS46
            EcuId.ofDs2("61", BMS46DS0.class),
            // Dieselelektronik DDE 2.2, DDE 3.0
            EcuId.ofDs2("51", DDE22DS0.class),
            EcuId.ofDs2("52", DDE30DS0.class),
            // Silniki Benzynowe MSS52
            EcuId.ofDs2("18", MSS52DS0.class),
            // Silniki Benzynowe MSS54
            EcuId.ofDs2("1B", MSS54DS0.class),
            // Dieselelektronik DDE 4.1
            EcuId.ofDs2("54", DDE41KR0.class),
    };

    /**
     * Built with EcuId.ofKwpOld: four-character keys and the class, again without labels. DDE40KW0
     * alone takes ten keys, "5303" to "5305" and "5310" to "5316", and MSS54DS0 takes nine.
     * Several classes overlap IDENTIFIERS. D50M47A appears under "581E" and "581F" here and under
     * "0058" with "001E" or "001F" there. DDE50K47 appears under "580A" and "5814" here and "0058"
     * with "000A" or "0014" there. D50M57A1 appears under "5920" here and "0059" with "0020"
     * there, and ME72KWP0 under "0FA8" here and "3036" with "3731" there. Keeping a class
     * consistent across tables means editing each table that lists it.
     */
    private static final EcuId IDENTIFIERS_KWP_OLD[] = new EcuId[]{
            // silniki benzynowe DME
            EcuId.ofKwpOld("0710", DM524DS0.class),
            // Silniki Benzynowe MSS52
            EcuId.ofKwpOld("1810", MSS52DS1.class),
            EcuId.ofKwpOld("1820", MSS52DS1.class),
            EcuId.ofKwpOld("1840", MSS52DS1.class),
            EcuId.ofKwpOld("1850", MSS52DS1.class),
            // Silniki Benzynowe MSS54
            EcuId.ofKwpOld("1830", MSS54DS0.class),
            EcuId.ofKwpOld("1B30", MSS54DS0.class),
            EcuId.ofKwpOld("1B31", MSS54DS0.class),
            EcuId.ofKwpOld("1860", MSS54DS0.class),
            EcuId.ofKwpOld("1B60", MSS54DS0.class),
            EcuId.ofKwpOld("1B61", MSS54DS0.class),
            EcuId.ofKwpOld("1B70", MSS54DS0.class),
            EcuId.ofKwpOld("1B80", MSS54DS0.class),
            EcuId.ofKwpOld("1B90", MSS54DS0.class),
            EcuId.ofKwpOld("0FA8", ME72KWP0.class),
            EcuId.ofKwpOld("0F98", ME72KWP1.class),
            EcuId.ofKwpOld("0FA9", ME72KWP1.class),
            EcuId.ofKwpOld("0FAA", ME72KWP1.class),
            EcuId.ofKwpOld("0FAB", ME72KWP1.class),
            EcuId.ofKwpOld("0FAC", ME72KWP1.class),

            // Silniki Benzynowe BMS46
            EcuId.ofKwpOld("6107", BMS46DS0.class),
            EcuId.ofKwpOld("6110", BMS46DS0.class),
            EcuId.ofKwpOld("61A7", BMS46DS1.class),

            // Silniki Diesla DDE 4.0
            EcuId.ofKwpOld("5303", DDE40KW0.class),
            EcuId.ofKwpOld("5304", DDE40KW0.class),
            EcuId.ofKwpOld("5305", DDE40KW0.class),
            EcuId.ofKwpOld("5310", DDE40KW0.class),
            EcuId.ofKwpOld("5311", DDE40KW0.class),
            EcuId.ofKwpOld("5312", DDE40KW0.class),
            EcuId.ofKwpOld("5313", DDE40KW0.class),
            EcuId.ofKwpOld("5314", DDE40KW0.class),
            EcuId.ofKwpOld("5315", DDE40KW0.class),
            EcuId.ofKwpOld("5316", DDE40KW0.class),
            EcuId.ofKwpOld("5370", D40M57A1.class),
            EcuId.ofKwpOld("5716", D40TMCA.class),

            // Silniki Diesla M47 DDE 5.0
            EcuId.ofKwpOld("580A", DDE50K47.class),
            EcuId.ofKwpOld("5814", DDE50K47.class),
            EcuId.ofKwpOld("581E", D50M47A.class),
            EcuId.ofKwpOld("581F", D50M47A.class),
            EcuId.ofKwpOld("431E", D50M47A.class),
            EcuId.ofKwpOld("4230", D50M47B1.class),

            // Silniki Diesla M57 DDE 5.0
            EcuId.ofKwpOld("5920", D50M57A1.class),
            EcuId.ofKwpOld("3920", D50M57A1.class),
            EcuId.ofKwpOld("3940", D50M57B1.class),
            EcuId.ofKwpOld("4440", D50M57B1.class),
    };

    /**
     * BasicEcu declares this method, so the annotation makes a changed signature a compile error
     * rather than a new, unused method. The same holds for the three getters below.
     */
    @Override
    protected EcuId[] getEcuIds() {
        // Returns the static array itself, not a copy. Every call, from every MOTOR instance,
        // yields the same shared array, so a change to one of its elements is seen everywhere.
        return IDENTIFIERS;
    }

    /**
     * Supplies the six-character-key table. The getter names map one to one onto the table names,
     * and each getter returns the table built with the matching EcuId factory, so the pairing
     * should be kept if a table is renamed.
     */
    @Override
    protected EcuId[] getEcuIdsUds() {
        // IDENTIFIERS_UDS is private, so this getter is its only route out of the class. Callers
        // reach the same shared array each time.
        return IDENTIFIERS_UDS;
    }

    /**
     * Supplies the two-character-key table, whose entries were built with EcuId.ofDs2 and so carry
     * no label text.
     */
    @Override
    protected EcuId[] getEcuIdsDs2() {
        // Returns the private IDENTIFIERS_DS2 array as is. Its element order is the order written
        // above, so any order-dependent use in BasicEcu follows that listing.
        return IDENTIFIERS_DS2;
    }

    /**
     * Supplies the four-character-key table, whose entries were built with EcuId.ofKwpOld and,
     * like the DS2 ones, carry no label.
     */
    @Override
    protected EcuId[] getEcuIdsKwpOld() {
        // Returns the private IDENTIFIERS_KWP_OLD array without copying. Several of its classes
        // also appear in the other tables, so the same class can be reached through this getter
        // and through getEcuIds or getEcuIdsDs2.
        return IDENTIFIERS_KWP_OLD;
    }
}
