/*
 * Extends EcuId with an ECU type and an ECU name and offers two factories. One builds the identity
 * from a hex VMDI string alone and leaves the other identifiers null. The other passes the part id
 * and version to EcuId.of and copies its sonetA, sonetH and vmdi.
 */
package pl.pw.edek.interf.ecu;

import pl.pw.edek.HexString;

public class GenericEcuId extends EcuId
{
    public final String ecuName;
    public final EcuType ecuType;

    public GenericEcuId(String sonetA, byte[] sonetH, byte[] vmdi, String ecuVariant, Class<? extends Ecu> ecuClass,
            EcuType ecuType, String ecuName, String name)
    {
        super(sonetA, sonetH, vmdi, ecuVariant, ecuClass, name);
        this.ecuType = ecuType;
        this.ecuName = ecuName;
    }

    /**
     * Identifies a generic ECU by its VMDI number only.
     */
    public static GenericEcuId of(String vmdi, Class<? extends Ecu> ecuClass, EcuType ecuType, String ecuName,
            String name)
    {
        byte[] vmdiBytes = HexString.toBytes(vmdi);
        return new GenericEcuId(null, null, vmdiBytes, null, ecuClass, ecuType, ecuName, name);
    }

    public static GenericEcuId of(String ecuPartId, String ecuVersion, Class<? extends Ecu> ecuClass, EcuType ecuType,
            String ecuName, String name)
    {
        EcuId ecuId = EcuId.of(ecuPartId, ecuVersion, ecuClass, name);
        // Both factories pass null for ecuVariant.
        return new GenericEcuId(ecuId.sonetA, ecuId.sonetH, ecuId.vmdi, null, ecuClass, ecuType, ecuName, name);
    }
}
