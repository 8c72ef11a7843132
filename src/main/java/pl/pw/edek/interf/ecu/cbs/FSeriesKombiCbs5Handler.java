/*
 * Rebuilds the three resets of ESeriesKombiCbs4Handler from the same pattern and specs, with two
 * differences. The vehicle check uses item code 0x64 (VEHICLE_CHECK_2) instead of 0x11, and the
 * statutory inspection's remaining value is preset to 100.0 instead of 255.0. The parameters are
 * created on each call, so the month and year defaults reflect CbsCalendar at the time the list is
 * requested.
 */
package pl.pw.edek.interf.ecu.cbs;

import java.util.Arrays;
import java.util.List;

import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public interface FSeriesKombiCbs5Handler extends ESeriesKombiCbs4Handler {

  @Override
  default List<JobRequest> getCbsServiceFunctions() {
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
    // Brake fluid still uses 0x03. The 100.0 preset equals the remaining value's maximum and
    // default.
    return Arrays.asList(
        new JobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_VEHICLE_CHECK,
            tmpl.format(0x64, 100, 0x0F, 0x3F)).build(),
        new JobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_BRAKE_FLUID,
            tmpl.format(0x03, 100, 0x0F, 0x3F)).build(),
        new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_STATUTORY_INSPECTION,
            tmpl, 0x20)
            .addParam(builderRemainingValue.predefinedValue(100.0).build())
            .addParam(paramMonth)
            .addParam(paramYear)
            .build());
  }
}
