/*
 * Identifies which EWS variant answers on DS2. It sends a fixed ident request and matches the byte
 * at reply index 9 against signed ranges, each tied to an Ecu class. Unmatched bytes leave EWS_DS2
 * as the result class, and any failure yields an ERROR result instead of an exception.
 */
package pl.pw.edek.ecu.ds2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.ecu.ds2.ews.EWS;
import pl.pw.edek.ecu.ds2.ews.EWS3;
import pl.pw.edek.ecu.ds2.ews.EWS3D;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.utils.ByteRange;

public class EWS_DS2 extends BasicEcu implements DS2ProtocolSupport {
    private static final int IDX_DIAG_INDEX = 9;
    private static final byte[] IDENT_DS2_REQ = HexString.toBytes("44 04 00");
    /**
     * Bounds are signed byte values: raw 0x80 to 0x81 read as -128 to -127 and go to EWS3, 0x82
     * (-126) goes to EWS3D, and 0x83 to 0xFF (-125 to -1) go to EWS3. EWS3D therefore sits in a
     * gap between the two EWS3 ranges.
     */
    private static final Map<ByteRange, Class<? extends Ecu>> DIAG_INDEX_MAP;

    static {
        DIAG_INDEX_MAP = new HashMap<>();
        DIAG_INDEX_MAP.put(ByteRange.of(120, 121), EWS.class);
        DIAG_INDEX_MAP.put(ByteRange.of(-128, -127), EWS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(-125, -1), EWS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(-126, -126), EWS3D.class);
    }

    public EWS_DS2(CarAdapter carAdapter) {
        super(carAdapter, EcuType.EWS_DS2, new Ds2ErrorMemoryHandler(2));
    }

    @Override
    public EcuIdentJobResult ident() throws IOException, EcuException {
        final byte[] request = (IDENT_DS2_REQ);
        byte[] response = new byte[]{};
        Class<? extends Ecu> ecuClass = this.getClass();
        try {
            response = adapter.sendReceive(request, 10);
            // A reply shorter than 10 bytes throws here and returns ERROR with the received bytes.
            // A byte of 120 or 121 selects EWS, while values from 0 to 119 match nothing.
            byte diagIndex = response[IDX_DIAG_INDEX];
            for (Map.Entry<ByteRange, Class<? extends Ecu>> entry : DIAG_INDEX_MAP.entrySet()) {
                if (entry.getKey().isInRange(diagIndex)) {
                    ecuClass = entry.getValue();
                    break;
                }
            }
        } catch (Exception ex) {
            return new EcuIdentJobResult(
                    JobStatus.ERROR, ResponseStatus.ERROR_GENERAL, null, request, response, ecuClass, HexString.asString(response));
        }
        return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, request, response, ecuClass, HexString.asString(response));
    }
}
