/*
 * Produces three resets from one template that embeds the ECU address and unit byte: vehicle check
 * and brake fluid as fixed commands, and statutory inspection as a parametrized request. Unlike
 * the ESeries constants, these parameters are built on every call, so the month and year defaults
 * follow CbsCalendar at call time. The remaining-value builder is kept open so a preset can be
 * added before it is built.
 */
package pl.pw.edek.interf.ecu.cbs;

import java.util.Arrays;
import java.util.List;

import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public interface ESeriesKombiCbs4Handler extends CbsHandler {

  String CBS_RESET_PATTERN_PCT =
      "8F ${ECU_ADDR} F1 2E 10 01 01 {A0} {B0} 1F 80 00 ${UNIT} FF {C0} {D0} FF 00";

  LiveDataSpecification SERVICE_REMAINING_VALUE_SPEC
      = new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);
  LiveDataSpecification SERVICE_MONTH_SPEC = new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);
  LiveDataSpecification SERVICE_YEAR_SPEC = new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 2000.0);

  @Override
  default List<JobRequest> getCbsServiceFunctions() {
    // Range 0 to 100 with default 100; it is left unbuilt so that the inspection request below
    // sets predefinedValue, here 255.0.
    JobParameter.JobParameterBuilder builderRemainingValue = JobParameter.builder()
        .type(Ecu.AdaptationRequest.ServiceRemainingValue)
        .specification(SERVICE_REMAINING_VALUE_SPEC)
        .minValue(0.0)
        .maxValue(100.0)
        .defValue(100.0);

    JobParameter paramMonth =
        new JobParameter(Ecu.AdaptationRequest.ServiceMonth,
            SERVICE_MONTH_SPEC, 1.0, 12.0, CbsCalendar.getMonth());
    JobParameter paramYear =
        new JobParameter(Ecu.AdaptationRequest.ServiceYear,
            SERVICE_YEAR_SPEC, 2020.0, 2050.0, CbsCalendar.getYear() + 1);

    String cmd = replaceTokens(CBS_RESET_PATTERN_PCT);
    CommandTemplate tmpl = new CommandTemplate(cmd);
    // Both fixed jobs fill the four slots with an item code, 100, 0x0F and 0x3F. The inspection
    // request supplies 0x20 (STATUTORY_INSPECTION) plus three parameters.
    return Arrays.asList(
        new JobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_VEHICLE_CHECK,
            tmpl.format(0x11, 100, 0x0F, 0x3F)).build(),
        new JobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_BRAKE_FLUID,
            tmpl.format(0x03, 100, 0x0F, 0x3F)).build(),
        new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_STATUTORY_INSPECTION,
            tmpl, 0x20)
            .addParam(builderRemainingValue.predefinedValue(255.0).build())
            .addParam(paramMonth)
            .addParam(paramYear)
            .build());
  }
}
