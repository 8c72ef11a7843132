/*
 * Provides an oil-reset job whose command has the fixed address bytes 89 12 F1 and no ${UNIT}
 * token, so replaceTokens returns the pattern unchanged. Remaining value, month and year
 * parameters are attached to the request, and month and year carry fixed preset values.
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

public interface ESeriesDde5CbsHandler extends CbsHandler {

  String CBS_RESET_PATTERN =
      "89 12 F1 2E 10 01 01 {A0} {B0} 1F {C0} {D0}";


  LiveDataSpecification SERVICE_REMAINING_VALUE_SPEC =
      new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);
  LiveDataSpecification SERVICE_MONTH_SPEC =
      new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);
  LiveDataSpecification SERVICE_YEAR_SPEC =
      new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 2000.0);


  JobParameter PARAM_SERVICE_REMAINING_VALUE = new JobParameter(
      Ecu.AdaptationRequest.ServiceRemainingValue, SERVICE_REMAINING_VALUE_SPEC,
      0.0, 100.0, 100.0);
  /**
   * Month is preset to 255.0 through toBuilder, while its default still comes from CbsCalendar
   * when the interface is initialized.
   */
  JobParameter PARAM_SERVICE_MONTH = new JobParameter(Ecu.AdaptationRequest.ServiceMonth,
      SERVICE_MONTH_SPEC, 1.0, 12.0, CbsCalendar.getMonth())
      .toBuilder().predefinedValue(255.0).build();
  /**
   * 2255.0 is 255 above the 2000.0 given to SERVICE_YEAR_SPEC, which mirrors the month's 255.0
   * preset.
   */
  JobParameter PARAM_SERVICE_YEAR = new JobParameter(Ecu.AdaptationRequest.ServiceYear,
      SERVICE_YEAR_SPEC, 2020.0, 2050.0, CbsCalendar.getYear() + 1)
      .toBuilder().predefinedValue(2255.0).build();

  @Override
  default List<JobRequest> getCbsServiceFunctions() {
    String cmd = replaceTokens(CBS_RESET_PATTERN);

    CommandTemplate tmpl = new CommandTemplate(cmd);
    // The four braced slots take the fixed value 0x01 (MOTOR_OIL) and three parameters.
    return Arrays.asList(
        new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_OIL, tmpl, 0x01)
            .addParam(PARAM_SERVICE_REMAINING_VALUE)
            .addParam(PARAM_SERVICE_MONTH)
            .addParam(PARAM_SERVICE_YEAR)
            .build());
  }
}
