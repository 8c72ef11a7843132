/*
 * Holds one table entry for ECU identification: the SONET in textual or hex form, the VMDI bytes,
 * the hardware ID read on DS2 paths, the Ecu class to create and a description. The static
 * factories fill only the fields their identification path reads and leave the rest null. equals
 * and hashCode compare every field, arrays by content.
 */
package pl.pw.edek.interf.ecu;

import java.util.Arrays;

import pl.pw.edek.HexString;

public class EcuId {

    /**
     * sonetA is the textual SONET with dots removed and is matched by suffix. sonetH is the hex
     * form and is matched on its first two bytes.
     */
    public final String      sonetA;
    public final byte[]      sonetH;
    public final byte[]      vmdi;
    public final Class<? extends Ecu> ecuClass;
    public final String      description;
    public final String      ds2HwId;

    public EcuId(String sonetA, byte[] sonetH, byte[] vmdi, String ds2HwId, Class<? extends Ecu> ecuClass, String description) {
        this.sonetA = sonetA;
        this.sonetH = sonetH;
        this.vmdi = vmdi;
        this.ecuClass = ecuClass;
        this.description = description;
        this.ds2HwId = ds2HwId;
    }

    /**
     * canEqual lets a subclass refuse equality with a plain EcuId. equals asks the other object,
     * which keeps the comparison symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof EcuId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EcuId)) {
            return false;
        }
        EcuId other = (EcuId) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisSonetA = getSonetA();
        String otherSonetA = other.getSonetA();
        // Two null values count as equal here and in the checks below.
        if (thisSonetA == null ? otherSonetA != null : !thisSonetA.equals(otherSonetA)) {
            return false;
        }
        if (!Arrays.equals(getSonetH(), other.getSonetH())) {
            return false;
        }
        if (!Arrays.equals(getVmdi(), other.getVmdi())) {
            return false;
        }
        String thisDs2HwId = getDs2HwId();
        String otherDs2HwId = other.getDs2HwId();
        if (thisDs2HwId == null ? otherDs2HwId != null : !thisDs2HwId.equals(otherDs2HwId)) {
            return false;
        }
        Class<? extends Ecu> thisEcuClass = getEcuClass();
        Class<? extends Ecu> otherEcuClass = other.getEcuClass();
        if (thisEcuClass == null ? otherEcuClass != null : !thisEcuClass.equals(otherEcuClass)) {
            return false;
        }
        String thisDescription = getDescription();
        String otherDescription = other.getDescription();
        if (thisDescription == null ? otherDescription != null : !thisDescription.equals(otherDescription)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entries hash alike. Each null reference field
        // contributes 43, and Arrays.hashCode gives 0 for a null array.
        final int prime = 59;
        int result = 1;
        String thisSonetA = getSonetA();
        result = result * prime + (thisSonetA == null ? 43 : thisSonetA.hashCode());
        result = result * prime + Arrays.hashCode(getSonetH());
        result = result * prime + Arrays.hashCode(getVmdi());
        String thisDs2HwId = getDs2HwId();
        result = result * prime + (thisDs2HwId == null ? 43 : thisDs2HwId.hashCode());
        Class<? extends Ecu> thisEcuClass = getEcuClass();
        result = result * prime + (thisEcuClass == null ? 43 : thisEcuClass.hashCode());
        String thisDescription = getDescription();
        result = result * prime + (thisDescription == null ? 43 : thisDescription.hashCode());
        return result;
    }

    public String getSonetA() {
        return sonetA;
    }

    public byte[] getSonetH() {
        return sonetH;
    }

    public byte[] getVmdi() {
        return vmdi;
    }

    public String getDs2HwId() {
        return ds2HwId;
    }

    public Class<? extends Ecu> getEcuClass() {
        return ecuClass;
    }

    public String getDescription() {
        return description;
    }

    public static EcuId of(String sonet, String vmdi, Class<? extends Ecu> ecuClass, String description) {
        String sonetA = null;
        byte[] sonetH = null;
        // ".XXX." or "-..." is a textual SONET, anything else is hex
        if (sonet != null && ((sonet.startsWith(".") && sonet.endsWith(".")) || sonet.startsWith("-"))) {
            // All dots are removed, so ".ABC." becomes "ABC" and "-AB" stays "-AB". In both cases
            // sonetH stays null.
            sonetA = sonet.replaceAll("\\.", "");
        } else {
            // Every other value, null included, goes to HexString.toBytes, and sonetA stays null.
            sonetH = HexString.toBytes(sonet);
        }
        byte[] vmdiB = HexString.toBytes(vmdi);
        return new EcuId(sonetA, sonetH, vmdiB, null, ecuClass, description);
    }
    
    /**
     * Identyfikacja przez VMDI
     */
    public static EcuId of(String vmdi, Class<? extends Ecu> ecuClass, String description) {
        // With no SONET, this entry can be chosen in EcuDetector only as the single VMDI hit,
        // because findBySonet never accepts it.
        byte[] vmdiB = HexString.toBytes(vmdi);
        return new EcuId(null, null, vmdiB, null, ecuClass, description);
    }

    /**
     * Identyfikacja przez HwId
     */
    public static EcuId ofDs2(String hwId, Class<? extends Ecu> ecuClass) {
        // Only ds2HwId is set, and ofKwpOld builds the same shape. Which lookup reads the entry
        // depends on whether it is placed in the DS2 or the old-KWP table. For old KWP the ID must
        // include the two-character diagnosis index.
        return new EcuId(null, null, null, hwId, ecuClass, null);
    }

    /**
     * Identyfikacja przez HwId
     */
    public static EcuId ofKwpOld(String hwId, Class<? extends Ecu> ecuClass) {
        return new EcuId(null, null, null, hwId, ecuClass, null);
    }
}
