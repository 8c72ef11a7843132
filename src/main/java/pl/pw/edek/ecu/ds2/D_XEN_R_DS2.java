/*
 * Identifies the D_XEN_R unit on DS2 by sending a fixed ident request. Any reply at all counts as
 * success and names XENON_R, without inspecting the bytes.
 */
package pl.pw.edek.ecu.ds2;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.ecu.ds2.xen.XENON_R;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuType;

public class D_XEN_R_DS2 extends BasicEcu implements DS2ProtocolSupport {
    private static final byte[] IDENT_DS2_REQ = HexString.toBytes("86 04 00");

    public D_XEN_R_DS2(CarAdapter adapter) {
        super(adapter, EcuType.D_XEN_R_DS2, new Ds2ErrorMemoryHandler(2));
    }

    @Override
    public EcuIdentJobResult ident() throws IOException, EcuException {
        final byte[] request = (IDENT_DS2_REQ);
        byte[] response = new byte[]{};
        try {
            // Only the send can fail here, since the reply is never indexed. On failure the result
            // names this class and carries an empty response.
            response = adapter.sendReceive(request, 10);
        } catch (Exception ex) {
            return new EcuIdentJobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL, null, request, response, this.getClass(), HexString.asString(response));
        }
        // The class is fixed, so even a short or unexpected reply reports XENON_R with an OK
        // status.
        return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, request, response, XENON_R.class, HexString.asString(response));
    }
}
