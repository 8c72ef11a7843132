/*
 * Identifies which airbag module variant answers on DS2. It sends a fixed ident request and maps
 * the byte at index 9 of the reply to a concrete Ecu class through a table of byte ranges. ident
 * returns that class, or this class itself when no range matches. Any failure while sending or
 * reading the reply yields an ERROR result instead of an exception.
 */
package pl.pw.edek.ecu.ds2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.ecu.ds2.airbag.BAE;
import pl.pw.edek.ecu.ds2.airbag.MRS2;
import pl.pw.edek.ecu.ds2.airbag.MRS3;
import pl.pw.edek.ecu.ds2.airbag.MRS4;
import pl.pw.edek.ecu.ds2.airbag.MRS4RD;
import pl.pw.edek.ecu.ds2.airbag.MRS5K;
import pl.pw.edek.ecu.ds2.airbag.ZAE2;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.utils.ByteRange;

public class AIRBAG_DS2 extends BasicEcu implements DS2ProtocolSupport {
    private static final int IDX_DIAG_INDEX = 9;
    private static final byte[] IDENT_DS2_REQ = HexString.toBytes("A4 04 00");

    /**
     * The ranges as listed do not overlap, so the unordered HashMap iteration in ident cannot
     * change which class is chosen. A new entry must keep that property, or the pick becomes
     * order-dependent.
     */
    private static final Map<ByteRange, Class<? extends Ecu>> DIAG_INDEX_MAP;

    static {
        DIAG_INDEX_MAP = new HashMap<>();
        // Most entries repeat every 16 values: 7, 23, 39 up to 103 all map to MRS2, and 9, 25 up
        // to 105 to MRS4. Only 16 and 17 to 18 appear once.
        DIAG_INDEX_MAP.put(ByteRange.of(16), MRS4RD.class);
        DIAG_INDEX_MAP.put(ByteRange.of(17, 18), MRS5K.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0, 2), BAE.class);
        DIAG_INDEX_MAP.put(ByteRange.of(10, 15), BAE.class);
        DIAG_INDEX_MAP.put(ByteRange.of(26, 34), BAE.class);
        DIAG_INDEX_MAP.put(ByteRange.of(42, 50), BAE.class);
        DIAG_INDEX_MAP.put(ByteRange.of(58, 66), BAE.class);
        DIAG_INDEX_MAP.put(ByteRange.of(74, 82), BAE.class);
        DIAG_INDEX_MAP.put(ByteRange.of(90, 98), BAE.class);
        DIAG_INDEX_MAP.put(ByteRange.of(3, 6), ZAE2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(19, 22), ZAE2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(35, 38), ZAE2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(51, 54), ZAE2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(67, 70), ZAE2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(83, 86), ZAE2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(99, 102), ZAE2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(7), MRS2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(23), MRS2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(39), MRS2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(55), MRS2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(71), MRS2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(87), MRS2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(103), MRS2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(8), MRS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(24), MRS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(40), MRS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(56), MRS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(72), MRS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(88), MRS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(104), MRS3.class);
        DIAG_INDEX_MAP.put(ByteRange.of(9), MRS4.class);
        DIAG_INDEX_MAP.put(ByteRange.of(25), MRS4.class);
        DIAG_INDEX_MAP.put(ByteRange.of(41), MRS4.class);
        DIAG_INDEX_MAP.put(ByteRange.of(57), MRS4.class);
        DIAG_INDEX_MAP.put(ByteRange.of(73), MRS4.class);
        DIAG_INDEX_MAP.put(ByteRange.of(89), MRS4.class);
        DIAG_INDEX_MAP.put(ByteRange.of(105), MRS4.class);
    }

    public AIRBAG_DS2(CarAdapter carAdapter) {
        // The error-memory handler gets the same index constant that ident reads the variant byte
        // from.
        super(carAdapter, EcuType.AIRBAG_DS2, new Ds2ErrorMemoryHandler(IDX_DIAG_INDEX));
    }

    @Override
    public EcuIdentJobResult ident() throws IOException, EcuException {
        final byte[] request = (IDENT_DS2_REQ);
        byte[] response = new byte[]{};
        // Starts as this class so that a reply with no matching range, or a failure, still names a
        // fallback.
        Class<? extends Ecu> ecuClass = this.getClass();
        try {
            response = adapter.sendReceive(request, 10);
            // Java bytes are signed, so reply bytes from 0x80 upward arrive negative and no range
            // here matches them. A reply shorter than 10 bytes throws here and is turned into an
            // ERROR result below.
            byte diagIndex = response[IDX_DIAG_INDEX];
            // Stops at the first range containing the byte; for example, a byte of 17 selects
            // MRS5K.
            for (Map.Entry<ByteRange, Class<? extends Ecu>> entry : DIAG_INDEX_MAP.entrySet()) {
                if (entry.getKey().isInRange(diagIndex)) {
                    ecuClass = entry.getValue();
                    break;
                }
            }
        } catch (Exception ex) {
            // response is still empty if sendReceive itself failed, and holds the received bytes
            // if only the index read failed.
            return new EcuIdentJobResult(
                    JobStatus.ERROR, ResponseStatus.ERROR_GENERAL, null, request, response, ecuClass, HexString.asString(response));
        }
        return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, request, response, ecuClass, HexString.asString(response));
    }
}
