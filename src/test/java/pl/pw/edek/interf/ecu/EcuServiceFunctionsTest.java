/*
 * Checks how an ECU's table of service functions responds to changes, and which functions each ECU
 * class offers when built. The tests only create ECU objects and query or edit their registered
 * functions, with no adapter or connection. The first test edits the shared instance, and the
 * other tests create their own.
 */
package pl.pw.edek.interf.ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.ecu.dde.d5x.D50M57E1;
import pl.pw.edek.ecu.dde.diesel.D70BX7A0;
import pl.pw.edek.ecu.dde.diesel.D72N47A0;
import pl.pw.edek.ecu.dde.diesel7x.D71N47A0;
import pl.pw.edek.ecu.dme.fseries.dme.DME98_R;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu.JobRequestType;

public class EcuServiceFunctionsTest {

    /**
     * Built with a null adapter, which these tests never need because they only read and change
     * the function table.
     */
    private final Ecu ecu = new D71N47A0(null);

    @Test
    public void sameTypeReplacesAndUnregisterRemoves() {
        // The size is read before the edits so that the expected count is relative to the table
        // this ECU starts with.
        int count = ecu.getServiceFunctionRequests().size();
        JobRequest own = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4, HexString.toBytes("82 12 F1 31 01"));

        // SF_BATTERY_REGISTRATION is already offered, so registering this request replaces the
        // existing entry instead of adding one. Only the unregister below changes the count: 10
        // types would become 9.
        ecu.registerServiceFunction(own);
        ecu.unregisterServiceFunction(JobRequestType.SF_SLEEP_MODE_ALL);

        List<JobRequestType> types = ecu.getServiceFunctionRequests();
        assertEquals(count - 1, types.size());
        // assertSame proves that the stored entry is this exact object, not an equal copy.
        assertSame(own, ecu.getServiceFunction(JobRequestType.SF_BATTERY_REGISTRATION));
        assertFalse(types.contains(JobRequestType.SF_SLEEP_MODE_ALL));
        // After unregistering, a lookup returns null rather than throwing.
        assertNull(ecu.getServiceFunction(JobRequestType.SF_SLEEP_MODE_ALL));
    }

    @Test
    public void cbsResetsOfACbsHandlerAreOffered() {
        // The oil service reset must be both listed and retrievable, and the request it returns
        // must carry the same type.
        assertTrue(ecu.getServiceFunctionRequests().contains(JobRequestType.SF_SERVICE_RESET_OIL));
        assertEquals(JobRequestType.SF_SERVICE_RESET_OIL,
                ecu.getServiceFunction(JobRequestType.SF_SERVICE_RESET_OIL).getRequestType());
    }

    @Test
    public void jobsThatTheEcusBuildAreOffered() {
        // Each assertion uses a fresh instance of a different ECU class, so every class is checked
        // on what its own constructor registers.
        assertTrue(new D72N47A0(null).getServiceFunctionRequests().contains(JobRequestType.SF_ADAPT_RESET_LAMBDA_SENSOR));
        assertTrue(new D70BX7A0(null).getServiceFunctionRequests().contains(JobRequestType.SF_ADAPT_RESET_LAMBDA_SENSOR));
        assertTrue(new D50M57E1(null).getServiceFunctionRequests().contains(JobRequestType.SF_DPF_ADAPTATIONS_RESET));
        List<JobRequestType> dme = new DME98_R(null).getServiceFunctionRequests();
        assertTrue(dme.contains(JobRequestType.SF_ENGINE_FAN_CONTROL));
        assertTrue(dme.contains(JobRequestType.SF_THROTTLE_BODY_CONTROL));
        assertTrue(dme.contains(JobRequestType.SF_ENGINE_ADAPT_RESET_1));
    }
}
