/*
 * Represents a DS2 control unit whose ident job sends a fixed request through the car adapter and
 * picks a more specific Ecu class from one byte of the reply. The constructor hands the adapter,
 * the type and an error-memory handler to BasicEcu. ident reads byte 9, scans the static range
 * table for it, and returns the request, the response and the chosen class in an
 * EcuIdentJobResult.
 */
package pl.pw.edek.ecu.ds2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.ecu.ds2.kombi.IKI;
import pl.pw.edek.ecu.ds2.kombi.KOMBI39;
import pl.pw.edek.ecu.ds2.kombi.KOMBI39C;
import pl.pw.edek.ecu.ds2.kombi.KOMBI46;
import pl.pw.edek.ecu.ds2.kombi.KOMBI46R;
import pl.pw.edek.ecu.ds2.kombi.KOMBI52;
import pl.pw.edek.ecu.ds2.kombi.KOMBI85;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.utils.ByteRange;

public class KOMBI_DS2 extends BasicEcu implements DS2ProtocolSupport {


    public KOMBI_DS2(CarAdapter adapter) {
        super(adapter, EcuType.KOMBI_DS2, new Ds2ErrorMemoryHandler(3));
    }

    private static final int IDX_DIAG_INDEX = 9;
    private static final byte[] IDENT_DS2_REQ = HexString.toBytes("80 04 00");

    /**
     * The ranges as written are disjoint, so at most one entry can match an index, and the
     * unspecified HashMap iteration order cannot change the chosen class.
     */
    private static final Map<ByteRange, Class<? extends Ecu>> DIAG_INDEX_MAP = new HashMap<ByteRange, Class<? extends Ecu>>();
    static {
        DIAG_INDEX_MAP.put(ByteRange.of(0x1D, 0x29), KOMBI85.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x05, 0x0E), IKI.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x48, 0x4D), KOMBI46.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x50, 0x53), KOMBI46.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x4E, 0x4F), KOMBI46R.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x54, 0x5E), KOMBI46R.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x60, 0x64), KOMBI46R.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x3B, 0x3F), KOMBI52.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x41, 0x47), KOMBI52.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x2C, 0x30), KOMBI39C.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x32, 0x3A), KOMBI39C.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x40, 0x40), KOMBI39C.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x2A, 0x2B), KOMBI39.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x31, 0x31), KOMBI39.class);
    }

    @Override
    public EcuIdentJobResult ident() throws IOException, EcuException {
        byte[] req = IDENT_DS2_REQ;
        // Starts as an empty array so the error result still carries a non-null response when
        // sendReceive throws before assigning it.
        byte[] resp = new byte[0];
        // Kept when no range matches or the call fails before the scan. For example, an index of
        // 0x5F or 0x65 is in no range, so the result names this object's runtime class.
        Class<? extends Ecu> ecu = this.getClass();

        try {
            resp = adapter.sendReceive(req, 10);

            // the diagnostic index in the ident response selects the concrete ECU variant
            byte diagIndex = resp[IDX_DIAG_INDEX];

            // Example: byte 9 = 0x45 lies in 0x41..0x47, so KOMBI52 is chosen and the loop stops.
            for (Map.Entry<ByteRange, Class<? extends Ecu>> e : DIAG_INDEX_MAP
                    .entrySet()) {
                if (e.getKey().isInRange(diagIndex)) {
                    ecu = e.getValue();
                    break;
                }
            }

        } catch (Exception e) {
            // Any exception becomes an ERROR result instead of propagating. This includes an
            // adapter IOException and an index error when the reply has fewer than ten bytes.
            return new EcuIdentJobResult(JobStatus.ERROR,
                    ResponseStatus.ERROR_GENERAL, null, req, resp, ecu,
                    HexString.asString(resp));
        }

        return new EcuIdentJobResult(JobStatus.OK,
                ResponseStatus.RESPONSE_OK, null, req, resp, ecu,
                HexString.asString(resp));
    }

    /**
     * Returns the same type that the constructor passes to BasicEcu.
     */
    @Override
    public EcuType getEcuType() {
        return EcuType.KOMBI_DS2;
    }

}
