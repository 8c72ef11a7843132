/*
 * Declares the CBS service functions for MS45: one oil service reset job, built from a raw command
 * template and one ServiceRemainingValue parameter. getCbsServiceFunctions exposes that job, so
 * implementers inherit it unless they override it.
 */
package pl.pw.edek.interf.ecu.cbs;

import java.util.Collections;
import java.util.List;

import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * CBS handler for MS45 engine management.
 */
public interface MS45CbsHandler extends CbsHandler {
    CommandTemplate SERVICE_RESET_TMPL = new CommandTemplate("89 12 F1 2E 10 01 FF {A0} {B0} 1F FF FF");

    LiveDataSpecification SERVICE_REMAINING_VALUE_SPEC = new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);

    /**
     * Built once when the interface is initialized; it links SERVICE_RESET_TMPL to a parameter
     * described by SERVICE_REMAINING_VALUE_SPEC.
     */
    JobRequest SF_SERVICE_RESET_OIL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_OIL, SERVICE_RESET_TMPL, 1)
            .addParam(new JobParameter(
                    Ecu.AdaptationRequest.ServiceRemainingValue,
                    SERVICE_REMAINING_VALUE_SPEC,
                    0.0, 100.0, 100.0)).build();

    @Override
    default List<JobRequest> getCbsServiceFunctions() {
        // singletonList is immutable, so callers cannot add jobs to or remove jobs from the
        // returned list.
        return Collections.singletonList(SF_SERVICE_RESET_OIL);
    }
}
