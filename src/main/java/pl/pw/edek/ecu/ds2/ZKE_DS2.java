/*
 * Represents a DS2 control unit whose ident job sends a fixed request and chooses a concrete Ecu
 * class from byte 9 of the reply. A static table maps index ranges to those classes. The
 * constructor passes an error-memory handler built with 2 to BasicEcu. The result bundles the
 * request, the raw response, its hex text and the chosen class.
 */
package pl.pw.edek.ecu.ds2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.ecu.ds2.zke.BC1RD;
import pl.pw.edek.ecu.ds2.zke.ZKE3_GM1;
import pl.pw.edek.ecu.ds2.zke.ZKE3_GM4;
import pl.pw.edek.ecu.ds2.zke.ZKE3_GM6;
import pl.pw.edek.ecu.ds2.zke.ZKE4;
import pl.pw.edek.ecu.ds2.zke.ZKE5;
import pl.pw.edek.ecu.ds2.zke.ZKE5_S12;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.utils.ByteRange;

public class ZKE_DS2 extends BasicEcu implements DS2ProtocolSupport {

    private static final int IDX_DIAG_INDEX = 9;
    private static final byte[] IDENT_DS2_REQ = HexString.toBytes("00 04 00");

    /**
     * The entries are disjoint, so the HashMap's unordered scan gives the same answer every time.
     * Indexes 0x23 and 0x24 match nothing.
     */
    private static final Map<ByteRange, Class<? extends Ecu>> DIAG_INDEX_MAP = new HashMap<ByteRange, Class<? extends Ecu>>();
    static {

        DIAG_INDEX_MAP.put(ByteRange.of(0x00, 0x1F), ZKE4.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x20, 0x22), ZKE3_GM1.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x25, 0x25), ZKE3_GM1.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x40, 0x42), ZKE5.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x50, 0x52), ZKE5.class);
        // Java bytes are signed, so reply bytes of 0x80 and above arrive negative. 0xA3 reads as
        // -0x5D (-93), and 0x80, 0x81 and 0x85 are written here as -0x80, -0x7F and -0x7B.
        DIAG_INDEX_MAP.put(ByteRange.of(-0x5D, -0x5D), BC1RD.class);
        DIAG_INDEX_MAP.put(ByteRange.of(-0x80, -0x7F), ZKE3_GM4.class);
        DIAG_INDEX_MAP.put(ByteRange.of(-0x7B, -0x7B), ZKE3_GM6.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x45, 0x46), ZKE5_S12.class);
        DIAG_INDEX_MAP.put(ByteRange.of(0x55, 0x56), ZKE5_S12.class);
    };

    public ZKE_DS2(CarAdapter adapter) {
        super(adapter, EcuType.ZKE_DS2, new Ds2ErrorMemoryHandler(2));
    }

    @Override
    public EcuIdentJobResult ident() throws IOException, EcuException {
        byte[] req = IDENT_DS2_REQ;
        byte[] resp = new byte[0];
        // This object's class is kept if no range matches or the exchange fails first.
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
            // Any exception, such as an adapter IOException or a reply under ten bytes, is
            // returned as an ERROR result instead of being thrown.
            return new EcuIdentJobResult(JobStatus.ERROR,
                    ResponseStatus.ERROR_GENERAL, null, req, resp, ecu,
                    HexString.asString(resp));
        }

        return new EcuIdentJobResult(JobStatus.OK,
                ResponseStatus.RESPONSE_OK, null, req, resp, ecu,
                HexString.asString(resp));
    }

}
