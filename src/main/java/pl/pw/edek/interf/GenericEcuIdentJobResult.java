/*
 * Identification result that adds the ECU type and a readable name to the Ecu class and id of
 * EcuIdentJobResult.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class GenericEcuIdentJobResult extends EcuIdentJobResult {

    /**
     * Public final fields, also readable through the getters below; set once in the constructor.
     */
    public final EcuType ecuType;
    public final String ecuName;

    /**
     * Builds a successful result with null info, byte arrays and ecuId, filling only class, type
     * and name.
     */
    public static GenericEcuIdentJobResult of(Class<? extends Ecu> ecuClass, EcuType ecuType, String ecuName) {
        return new GenericEcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, null, null, ecuClass, null,
                ecuType, ecuName);
    }

    public GenericEcuIdentJobResult(JobStatus status, ResponseStatus responseStatus, String info, byte[] requestBytes, byte[] responseBytes,
                                    Class<? extends Ecu> ecuClass, String ecuId, EcuType ecuType, String ecuName) {
        super(status, responseStatus, info, requestBytes, responseBytes, ecuClass, ecuId);
        this.ecuType = ecuType;
        this.ecuName = ecuName;
    }

    public EcuType getEcuType() {
        return ecuType;
    }

    public String getEcuName() {
        return ecuName;
    }
}
