/*
 * Identifies which CVM variant answers on DS2. It sends a fixed ident request and looks up the
 * byte at reply index 9 among single-value keys, each tied to one Ecu class. The class defaults to
 * CVM_DS2 when nothing matches. Any failure while sending or indexing is returned as an ERROR
 * result rather than thrown.
 */
package pl.pw.edek.ecu.ds2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.ecu.ds2.cvm.CVM_52_2;
import pl.pw.edek.ecu.ds2.cvm.CVM_II;
import pl.pw.edek.ecu.ds2.cvm.CVM_III;
import pl.pw.edek.ecu.ds2.cvm.CVM_IV;
import pl.pw.edek.ecu.ds2.cvm.CVM_R52;
import pl.pw.edek.ecu.ds2.cvm.CVM_V;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.utils.ByteRange;

public class CVM_DS2 extends BasicEcu implements DS2ProtocolSupport {
    private static final int IDX_DIAG_INDEX = 9;
    private static final byte[] IDENT_DS2_REQ = HexString.toBytes("9C 04 00");
    /**
     * Every key is a single value, so lookup order cannot change the result; both 33 and 34 lead
     * to CVM_R52.
     */
    private static final Map<ByteRange, Class<? extends Ecu>> DIAG_INDEX_MAP;

    static {
        DIAG_INDEX_MAP = new HashMap<>();
        DIAG_INDEX_MAP.put(ByteRange.of(1), CVM_II.class);
        DIAG_INDEX_MAP.put(ByteRange.of(2), CVM_V.class);
        DIAG_INDEX_MAP.put(ByteRange.of(16), CVM_III.class);
        DIAG_INDEX_MAP.put(ByteRange.of(32), CVM_IV.class);
        DIAG_INDEX_MAP.put(ByteRange.of(33), CVM_R52.class);
        DIAG_INDEX_MAP.put(ByteRange.of(34), CVM_R52.class);
        DIAG_INDEX_MAP.put(ByteRange.of(35), CVM_52_2.class);
    }

    public CVM_DS2(CarAdapter carAdapter) {
        super(carAdapter, EcuType.KOMBI_DS2, new Ds2ErrorMemoryHandler(3));
    }

    @Override
    public EcuIdentJobResult ident() throws IOException, EcuException {
        final byte[] request = (IDENT_DS2_REQ);
        byte[] response = new byte[]{};
        Class<? extends Ecu> ecuClass = this.getClass();
        try {
            response = adapter.sendReceive(request, 10);
            // A reply shorter than 10 bytes throws here and ends in the ERROR branch, carrying the
            // bytes received. For example, a byte of 16 selects CVM_III, while 3 matches nothing
            // and leaves CVM_DS2.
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
