/*
 * Catalogue of diagnosable control modules, grouped by comments into D, F series and DS2 sections.
 * Each constant bundles a display short name, a resource key for its localized description, a
 * one-byte diagnostic address, an optional master address and the BasicEcu subclass that talks to
 * that module. Callers resolve a constant from its exact enum name with ofNullable and read its
 * addressing through the getters. createEcuInstance turns a constant into an ECU object bound to a
 * CarAdapter by instantiating the stored class reflectively. The nested comparator orders
 * constants with MOTOR leading and the rest by short name.
 */
package pl.pw.edek.interf.ecu;

import java.util.Comparator;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_ACC;
import pl.pw.edek.ecu.D_AHM;
import pl.pw.edek.ecu.D_ARS;
import pl.pw.edek.ecu.D_BFS;
import pl.pw.edek.ecu.D_CAS;
import pl.pw.edek.ecu.D_CVM;
import pl.pw.edek.ecu.D_DSC;
import pl.pw.edek.ecu.D_DWA;
import pl.pw.edek.ecu.D_EDC;
import pl.pw.edek.ecu.D_EGS;
import pl.pw.edek.ecu.D_EHC;
import pl.pw.edek.ecu.D_EKP;
import pl.pw.edek.ecu.D_EMF;
import pl.pw.edek.ecu.D_EPS;
import pl.pw.edek.ecu.D_FAS;
import pl.pw.edek.ecu.D_FLA;
import pl.pw.edek.ecu.D_FZD;
import pl.pw.edek.ecu.D_GWS;
import pl.pw.edek.ecu.D_HKL;
import pl.pw.edek.ecu.D_KBM;
import pl.pw.edek.ecu.D_KLIMA;
import pl.pw.edek.ecu.D_KOMBI;
import pl.pw.edek.ecu.D_LM;
import pl.pw.edek.ecu.D_MMI;
import pl.pw.edek.ecu.D_NAV;
import pl.pw.edek.ecu.D_PDC;
import pl.pw.edek.ecu.D_PGS;
import pl.pw.edek.ecu.D_POW;
import pl.pw.edek.ecu.D_RDC;
import pl.pw.edek.ecu.D_RLS;
import pl.pw.edek.ecu.D_RLS_LIN;
import pl.pw.edek.ecu.D_SBSL;
import pl.pw.edek.ecu.D_SBSL2;
import pl.pw.edek.ecu.D_SBSR;
import pl.pw.edek.ecu.D_SBSR2;
import pl.pw.edek.ecu.D_SFZ;
import pl.pw.edek.ecu.D_SHD;
import pl.pw.edek.ecu.D_SIM;
import pl.pw.edek.ecu.D_SINE;
import pl.pw.edek.ecu.D_STVL;
import pl.pw.edek.ecu.D_STVR;
import pl.pw.edek.ecu.D_SZL;
import pl.pw.edek.ecu.D_TEL;
import pl.pw.edek.ecu.D_TRSVC;
import pl.pw.edek.ecu.D_VGSG;
import pl.pw.edek.ecu.D_VGSG83;
import pl.pw.edek.ecu.D_ZGM;
import pl.pw.edek.ecu.MOTOR;
import pl.pw.edek.ecu.MOTOR_2;
import pl.pw.edek.ecu.ds2.AIRBAG_DS2;
import pl.pw.edek.ecu.ds2.CVM_DS2;
import pl.pw.edek.ecu.ds2.DSC_DS2;
import pl.pw.edek.ecu.ds2.D_XEN_L_DS2;
import pl.pw.edek.ecu.ds2.D_XEN_R_DS2;
import pl.pw.edek.ecu.ds2.EGS_DS2;
import pl.pw.edek.ecu.ds2.EWS_DS2;
import pl.pw.edek.ecu.ds2.IHKA_DS2;
import pl.pw.edek.ecu.ds2.KOMBI_DS2;
import pl.pw.edek.ecu.ds2.LCM_DS2;
import pl.pw.edek.ecu.ds2.PDC_DS2;
import pl.pw.edek.ecu.ds2.RADIO_DS2;
import pl.pw.edek.ecu.ds2.ZKE_DS2;
import pl.pw.edek.ecu.fseries.G_ACC;
import pl.pw.edek.ecu.fseries.G_AHM;
import pl.pw.edek.ecu.fseries.G_AIRBAG;
import pl.pw.edek.ecu.fseries.G_CAS;
import pl.pw.edek.ecu.fseries.G_DSC;
import pl.pw.edek.ecu.fseries.G_ECALL;
import pl.pw.edek.ecu.fseries.G_EGS;
import pl.pw.edek.ecu.fseries.G_EHC;
import pl.pw.edek.ecu.fseries.G_EKP;
import pl.pw.edek.ecu.fseries.G_EMF;
import pl.pw.edek.ecu.fseries.G_ENS;
import pl.pw.edek.ecu.fseries.G_EPS;
import pl.pw.edek.ecu.fseries.G_FKA;
import pl.pw.edek.ecu.fseries.G_FRM;
import pl.pw.edek.ecu.fseries.G_FZD;
import pl.pw.edek.ecu.fseries.G_GWS;
import pl.pw.edek.ecu.fseries.G_HKFM;
import pl.pw.edek.ecu.fseries.G_HKL;
import pl.pw.edek.ecu.fseries.G_ICMQL;
import pl.pw.edek.ecu.fseries.G_ICMV;
import pl.pw.edek.ecu.fseries.G_JBBF;
import pl.pw.edek.ecu.fseries.G_KAFAS;
import pl.pw.edek.ecu.fseries.G_KLIMA;
import pl.pw.edek.ecu.fseries.G_KOMBI;
import pl.pw.edek.ecu.fseries.G_LHM_L;
import pl.pw.edek.ecu.fseries.G_LHM_R;
import pl.pw.edek.ecu.fseries.G_LMV;
import pl.pw.edek.ecu.fseries.G_MMI;
import pl.pw.edek.ecu.fseries.G_PDC;
import pl.pw.edek.ecu.fseries.G_PMA;
import pl.pw.edek.ecu.fseries.G_RDC;
import pl.pw.edek.ecu.fseries.G_RK_HL;
import pl.pw.edek.ecu.fseries.G_RK_HR;
import pl.pw.edek.ecu.fseries.G_RK_VL;
import pl.pw.edek.ecu.fseries.G_RK_VR;
import pl.pw.edek.ecu.fseries.G_SAS;
import pl.pw.edek.ecu.fseries.G_SCR;
import pl.pw.edek.ecu.fseries.G_SRR_HR;
import pl.pw.edek.ecu.fseries.G_SZL;
import pl.pw.edek.ecu.fseries.G_TEL;
import pl.pw.edek.ecu.fseries.G_TRSVC;
import pl.pw.edek.ecu.fseries.G_VDC;
import pl.pw.edek.ecu.fseries.G_ZBE;
import pl.pw.edek.ecu.fseries.G_ZGW;
import pl.pw.edek.resources.ResourceBundles;

public enum EcuType {


    // MOTOR
    MOTOR("MOTOR", "module.motor", 0x12, MOTOR.class),
    MOTOR_2("MOTOR_2", "module.motor.slave", 0x13, MOTOR_2.class),

    D_CAS("CAS", "module.cas", 0x40, D_CAS.class),
    D_POW("POW", "module.pow", 0x43, D_POW.class),
    D_KBM("FRM", "module.frm", 0x72, D_KBM.class),
    D_LM("LM", "module.lm", 0x70, D_LM.class),
    D_AHM("AHM", "module.ahm", 0x71, D_AHM.class),
    D_ZGM("JBE", "module.jbf", 0x00, D_ZGM.class),
    D_KOMBI("KOMBI", "module.kombi", 0x60, D_KOMBI.class),

    D_EGS("EGS", "module.egs", 0x18, D_EGS.class),
    D_VGSG("LMV", "module.lmv", 0x19, D_VGSG.class),
    D_VGSG83("LMV E83", "module.lmv", 0x34, D_VGSG83.class),


    D_EPS("EPS", "module.eps", 0x30, D_EPS.class),
    D_DSC("DSC", "module.dsc", 0x29, D_DSC.class),
    D_SIM("MRS", "module.mrs", 0x01, D_SIM.class),

    D_STVL("STVL", "module.stvl", 0x05, D_STVL.class),
    D_STVR("STVR", "module.stvr", 0x06, D_STVR.class),
    /**
     * Short names are not unique: D_SBSL2 and D_SBSL both show SBSL and differ only by key and
     * address, and the same holds for SBSR, RLS, SSR and many names reused between the D and G
     * groups.
     */
    D_SBSL2("SBSL", "module.sbsl", 0xA1, D_SBSL2.class),
    D_SBSR2("SBSR", "module.sbsr", 0xA2, D_SBSR2.class),
    D_SBSL("SBSL", "module.sbsl.2", 0x09, D_SBSL.class),
    D_SBSR("SBSR", "module.sbsr.2", 0x0A, D_SBSR.class),
    D_SFZ("SFZ", "module.sfz", 0x0E, D_SFZ.class),
    D_SZL("SZL", "module.szl", 0x02, D_SZL.class),
    D_MMI("CCC", "module.ccc", 0x63, D_MMI.class),
    D_NAV("NAV", "module.nav", 0x3B, D_NAV.class),
    D_KLIMA("IHKA", "module.ihka", 0x78, D_KLIMA.class),
    D_PDC("PDC", "module.pdc", 0x64, D_PDC.class),
    D_FZD("FZD", "module.fzd", 0x56, D_FZD.class),
    D_DWA("DWA", "module.dwa", 0x41, D_DWA.class),
    D_SINE("SINE", "module.sine", 0x50, D_SINE.class),
    D_CVM("CTM", "module.ctm", 0x24, D_CVM.class),

    D_RDC("RDC", "module.rdc", 0x20, D_RDC.class),
    D_RLS("RLS", "module.rls.lin", 0x45, D_RLS.class),
    /**
     * This is the only constant built with the five-argument constructor, so it is the only one
     * with a non-zero master address (0x56).
     */
    D_RLS_LIN("RLS", "module.rls.can", 0x80, 0x56, D_RLS_LIN.class),
    D_FLA("FLA", "module.fla", 0x5F, D_FLA.class),
    D_EDC("EDC", "module.edc", 0x39, D_EDC.class),
    D_ARS("ARS", "module.ars", 0x23, D_ARS.class),
    D_EKP("EKP", "module.ekp", 0x17, D_EKP.class),
    D_SHD("SHD", "module.shd", 0x44, D_SHD.class),
    D_EHC("EHC", "module.ehc", 0x38, D_EHC.class),
    D_ACC("ACC", "module.acc", 0x21, D_ACC.class),
    D_EMF("EMF", "module.emf", 0x2A, D_EMF.class),
    D_HKL("HKL", "module.hkl", 0x6B, D_HKL.class),
    D_TEL("TEL", "module.tel", 0x36, D_TEL.class),
    D_FAS("FAS", "module.fas", 0x6D, D_FAS.class),
    D_BFS("BFS", "module.bfs", 0x6E, D_BFS.class),
    D_GWS("GWS", "module.gws", 0x5E, D_GWS.class),
    D_PGS("PGS", "module.pgs", 0x27, D_PGS.class),
    /**
     * Addresses repeat too: D_TRSVC and D_STVR both use 0x06, and many G constants reuse D
     * addresses, so an address alone does not identify a constant.
     */
    D_TRSVC("TRSVC", "module.trsvc", 0x06, D_TRSVC.class),


    // F series
    G_AIRBAG("AIRBAG", "module.airbag", 0x01, G_AIRBAG.class),

    G_FEM("FEM", "module.fem", 0x40, G_CAS.class),
    G_FRM("FRM", "module.frm", 0x72, G_FRM.class),
    G_DSC("DSC", "module.dsc", 0x29, G_DSC.class),
    G_EPS("EPS", "module.eps", 0x30, G_EPS.class),
    G_EGS("EGS", "module.egs", 0x18, G_EGS.class),
    G_LMV("LMV", "module.lmv", 0x19, G_LMV.class),
    G_RDC("RDC", "module.rdc", 0x20, G_RDC.class),
    G_ACC("ACC", "module.acc", 0x21, G_ACC.class),
    G_KLIMA("IHKA", "module.ihka", 0x78, G_KLIMA.class),
    G_MMI("CIC", "module.cic", 0x63, G_MMI.class),
    G_ICMQL("ICMQL", "module.icmql", 0x1C, G_ICMQL.class),
    G_EKP("EKP", "module.ekp", 0x17, G_EKP.class),
    G_EMF("EMF", "module.emf", 0x2A, G_EMF.class),
    G_FZD("FZD", "module.fzd", 0x56, G_FZD.class),
    G_KOMBI("KOMBI", "module.kombi", 0x60, G_KOMBI.class),
    G_ZBE("ZBE", "module.zbe", 0x67,  G_ZBE.class),
    G_ZGW("ZGW", "module.zgw", 0x10, G_ZGW.class),
    G_SCR("SCR", "module.scr", 0x0B, G_SCR.class),
    G_HKL("HKL", "module.hkl", 0x6B, G_HKL.class),
    G_HKFM("HKFM", "module.hkl", 0x0D, G_HKFM.class),
    G_PDC("PDC", "module.pdc", 0x64, G_PDC.class),
    G_JBBF("JBE", "module.jbf", 0x00, G_JBBF.class),
    G_GWS("GWS", "module.gws", 0x5E, G_GWS.class),
    G_KAFAS("KAFAS", "module.kafas", 0x5D, G_KAFAS.class),
    G_TEL("TEL", "module.tel", 0x36, G_TEL.class),
    G_ECALL("TCB", "module.tcb", 0x61, G_ECALL.class),
    G_SZL("SZL", "module.szl", 0x02, G_SZL.class),
    G_ICMV("VDM", "module.vdm", 0x39, G_ICMV.class),
    G_VDC("VDC", "module.vdm", 0x76, G_VDC.class),
    G_EHC("EHC", "module.ehc", 0x38, G_EHC.class),
    G_RK_VL("EDCSVL", "module.edcsvl", 0xA5, G_RK_VL.class),
    G_RK_VR("EDCSVR", "module.edcsvr", 0xA6, G_RK_VR.class),
    G_RK_HL("EDCSHL", "module.edcshl", 0xA7, G_RK_HL.class),
    G_RK_HR("EDCSHR", "module.edcshr", 0xA8, G_RK_HR.class),
    G_FKA("FKA", "module.fka", 0x79, G_FKA.class),

    G_TRSVC("TRSVC", "module.trsvc", 0x77, G_TRSVC.class),

    G_SAS("SAS", "module.sas", 0x22, G_SAS.class),

    G_PMA("PMA", "module.pma", 0x2C, G_PMA.class),
    G_LHM_L("FLEL", "module.lhml", 0x43, G_LHM_L.class),
    G_LHM_R("FLER", "module.lhmr", 0x44, G_LHM_R.class),
    G_SRR_HR("SSR", "module.srrhr", 0x08, G_SRR_HR.class),
    G_SRR_HL("SSR", "module.srrhl", 0x2A, G_SRR_HR.class),

    G_ENS("ENS", "module.ens", 0x11, G_ENS.class),
    G_AHM("AHM", "module.ahm", 0x71, G_AHM.class),

    // DS2
    DSC_DS2("DSC_DS2", "module.dsc", 0x56, DSC_DS2.class),
    KOMBI_DS2("KOMBI", "module.kombi", 0x80, KOMBI_DS2.class),
    EWS_DS2("EWS", "module.ews", 0x44, EWS_DS2.class),
    EGS_DS2("EGS_DS2", "module.egs", 0x32, EGS_DS2.class),
    AIRBAG_DS2("AIRBAG", "module.airbag", 0xA4, AIRBAG_DS2.class),
    PDC_DS2("PDC", "module.pdc", 0x60, PDC_DS2.class),
    IHKA_DS2("IHKA", "module.ihka", 0x5B, IHKA_DS2.class),
    LCM_DS2("LCM_DS2", "module.lm", 0xD0, LCM_DS2.class),
    ZKE_DS2("ZKE", "module.zke", 0x00, ZKE_DS2.class),
    RADIO_DS2("RADIO", "module.ccc", 0x68, RADIO_DS2.class),

    D_XEN_L_DS2("XEN_L", "module.xen.left", 0x98, D_XEN_L_DS2.class),
    D_XEN_R_DS2("XEN_R", "module.xen.right", 0x86, D_XEN_R_DS2.class),
    CVM_DS2("CVM", "module.ctm", 0x9C, CVM_DS2.class);


    /**
     * Returned by getShortName and used by the comparator for ordering; several constants may
     * share it.
     */
    private final String shortName;
    /**
     * Key into the modules resource bundle, resolved on each getDescription call; several
     * constants share a key, for example module.lmv.
     */
    private final String key;
    /**
     * Stored as a signed byte, so addresses of 0x80 and above read back negative.
     */
    private final byte ecuAddress;
    private final Class<? extends BasicEcu> ecuClass;
    /**
     * Zero unless the five-argument constructor was used.
     */
    private final byte masterEcuAddress;

    /**
     * Form for modules without a master; it delegates with master address 0.
     */
    EcuType(String shortName, String key, int ecuAddress, Class<? extends BasicEcu> ecuClass) {
        this(shortName, key, ecuAddress, 0, ecuClass);
    }

    EcuType(String shortName, String key, int ecuAddress, int masterEcuAddress, Class<? extends BasicEcu> ecuClass) {
        this.shortName = shortName;
        this.key = key;
        // The narrowing cast keeps the low eight bits: 0xA1 becomes the byte -95, while 0x12 stays
        // 18; any bits above 0xFF would be dropped.
        this.ecuAddress = (byte) ecuAddress;
        this.ecuClass = ecuClass;
        this.masterEcuAddress = (byte) masterEcuAddress;
    }

    /**
     * Linear scan matching the exact, case-sensitive constant name, not the short name. It returns
     * null when nothing matches, including for a null argument, where valueOf would throw instead.
     */
    public static EcuType ofNullable(String name) {
        for (EcuType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }

        }

        return null;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * The lookup happens on every call rather than being cached in the constant.
     */
    public String getDescription() {
        return ResourceBundles.MODULES.getString(key);
    }

    public byte getEcuAddress() {
        return ecuAddress;
    }

    /**
     * Returns 0 for every constant except D_RLS_LIN.
     */
    public byte getMasterEcuAddress() {
        return masterEcuAddress;
    }

    public Class<? extends BasicEcu> getEcuClass() {
        return ecuClass;
    }

    /**
     * The stored class needs a public constructor taking exactly a CarAdapter, since
     * getConstructor only finds public ones. Any failure is caught and rethrown as an EcuException
     * naming the class's simple name, whether the constructor is missing, the class is abstract or
     * the constructor itself throws.
     */
    public BasicEcu createEcuInstance(CarAdapter carAdapter) throws EcuException {
        try {
            return getEcuClass().getConstructor(CarAdapter.class).newInstance(carAdapter);
        } catch (Exception e) {
            throw new EcuException("Cannot instantiate Ecu class " + getEcuClass().getSimpleName());
        }

    }


    /**
     * Orders nulls first, then MOTOR, then all others by case-sensitive String.compareTo on short
     * names. Constants with equal short names, such as D_SBSL and D_SBSL2, compare as 0, so a
     * TreeSet or TreeMap using this comparator keeps only one of them.
     */
    public static class EcuNameComparatorButMotorFirst implements Comparator<EcuType> {
        @Override
        public int compare(EcuType type1, EcuType type2) {
            // Two nulls compare equal, and a lone null on the left sorts before any constant.
            if (type1 == null) {
                if (type2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            }

            if (type2 == null) {
                return 1;
            }

            // MOTOR compared with itself gives 0 and with anything else gives -1, so it precedes
            // even short names like ACC that come before MOTOR alphabetically.
            if (type1 == EcuType.MOTOR) {
                return type2 == EcuType.MOTOR ? 0 : -1;
            }

            if (type2 == EcuType.MOTOR) {
                return 1;
            }

            // Example: D_ACC ("ACC") against D_EGS ("EGS") gives a negative result, so ACC comes
            // first.
            return type1.getShortName().compareTo(type2.getShortName());
        }
    }
}
