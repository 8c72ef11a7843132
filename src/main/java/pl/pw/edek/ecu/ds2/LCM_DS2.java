/*
 * Represents a DS2 control unit that identifies its concrete variant by sending a fixed request
 * and mapping byte 9 of the reply through a table of index ranges. The constructor passes an
 * error-memory handler built with 2 to BasicEcu. ident wraps the request, the response and the
 * chosen class in an EcuIdentJobResult.
 */
package pl.pw.edek.ecu.ds2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.ecu.ds2.lcm.LCM;
import pl.pw.edek.ecu.ds2.lcm.LCM_A;
import pl.pw.edek.ecu.ds2.lcm.LCM_III;
import pl.pw.edek.ecu.ds2.lcm.LCM_IV;
import pl.pw.edek.ecu.ds2.lcm.LM2_83;
import pl.pw.edek.ecu.ds2.lcm.LSZ;
import pl.pw.edek.ecu.ds2.lcm.LSZ_2;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.utils.ByteRange;

public class LCM_DS2 extends BasicEcu implements DS2ProtocolSupport {

    public LCM_DS2(CarAdapter adapter) {
        super(adapter, EcuType.LCM_DS2, new Ds2ErrorMemoryHandler(2));
    }

    private static final int IDX_DIAG_INDEX = 9;
    private static final byte[] IDENT_DS2_REQ = HexString.toBytes("D0 04 00");

    private static final Map<ByteRange, Class<? extends Ecu>> DIAG_INDEX_MAP = new HashMap<ByteRange, Class<? extends Ecu>>();
    static {
        // Single-argument ranges cover one index value. The entries are disjoint, so scan order
        // does not matter. Index 0x12 is not mapped and leaves the result as this object's class.
        DIAG_INDEX_MAP.put(ByteRange.of(0x40), LM2_83.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x20, 0x2F), LSZ.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x30), LSZ_2.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x10), LCM.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x11), LCM_A.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x13), LCM_III.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x14), LCM_IV.class);
    };

    @Override
    public EcuIdentJobResult ident() throws IOException, EcuException {
        byte[] req = IDENT_DS2_REQ;
        // Empty until the adapter replies, so a failed send still yields a non-null response in
        // the error result.
        byte[] resp = new byte[0];
        Class<? extends Ecu> ecu = this.getClass();

        try {
            resp = adapter.sendReceive(req, 10);

            // the diagnostic index in the ident response selects the concrete ECU variant
            byte diagIndex = resp[IDX_DIAG_INDEX];

            for (Map.Entry<ByteRange, Class<? extends Ecu>> e : DIAG_INDEX_MAP
                    .entrySet()) {
                if (e.getKey().isInRange(diagIndex)) {
                    ecu = e.getValue();
                    break;
                }
            }

        } catch (Exception e) {
            // Any exception, including a reply shorter than ten bytes, ends here instead of
            // propagating. Its ERROR result keeps whatever class was chosen before the failure.
            return new EcuIdentJobResult(JobStatus.ERROR,
                    ResponseStatus.ERROR_GENERAL, null, req, resp, ecu,
                    HexString.asString(resp));
        }

        return new EcuIdentJobResult(JobStatus.OK,
                ResponseStatus.RESPONSE_OK, null, req, resp, ecu,
                HexString.asString(resp));
    }

}
