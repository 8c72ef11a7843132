/*
 * Describes one parametrized oil-reset job whose command carries the ECU address, the handler's
 * unit byte and values the user can adjust. The shared JobParameter constants cover remaining
 * value, forecast distance, service month and service year. getCbsServiceFunctions resolves the
 * pattern tokens, wraps the result in a CommandTemplate and attaches those parameters to the
 * request.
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

public interface ESeriesCbsHandler extends CbsHandler {
  String CBS_RESET_PATTERN =
      "8F ${ECU_ADDR} F1 2E 10 01 01 {A0} {B0} 1F 80 00 ${UNIT} {C0} {D0} {E0} FF 00";

  LiveDataSpecification SERVICE_REMAINING_VALUE_SPEC =
      new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);
  LiveDataSpecification SERVICE_MONTH_SPEC =
      new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);
  LiveDataSpecification SERVICE_YEAR_SPEC =
      new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 2000.0);
  LiveDataSpecification SERVICE_FORECAST_DISTANCE =
      new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);


  JobParameter PARAM_SERVICE_REMAINING_VALUE = new JobParameter(
      Ecu.AdaptationRequest.ServiceRemainingValue, SERVICE_REMAINING_VALUE_SPEC,
      0.0, 100.0, 100.0);
  /**
   * The default month and year are read from CbsCalendar once, when this interface's constants are
   * initialized, not on each call.
   */
  JobParameter PARAM_SERVICE_MONTH = new JobParameter(Ecu.AdaptationRequest.ServiceMonth,
      SERVICE_MONTH_SPEC, 1.0, 12.0, CbsCalendar.getMonth());
  JobParameter PARAM_SERVICE_YEAR = new JobParameter(Ecu.AdaptationRequest.ServiceYear,
      SERVICE_YEAR_SPEC, 2020.0, 2050.0, CbsCalendar.getYear() + 1);
  JobParameter PARAM_SERVICE_FORECAST_DISTANCE = new JobParameter(
      Ecu.AdaptationRequest.ServiceForecastDistance, SERVICE_FORECAST_DISTANCE,
      0.0, 255.0, 0.0);

  @Override
  default List<JobRequest> getCbsServiceFunctions() {
    // Both tokens are resolved here, so a sub-interface that overrides getUnit changes the byte
    // that is sent.
    String cmd = replaceTokens(CBS_RESET_PATTERN);

    CommandTemplate tmpl = new CommandTemplate(cmd);
    // The pattern has five braced slots, {A0} to {E0}, and the request gives the fixed value 0x01
    // (MOTOR_OIL) plus four parameters. Forecast distance is preset to
    // FORECAST_DISTANCE_NO_CHANGE, 0xFF, which equals 255.0, the highest number passed to that
    // parameter.
    return Arrays.asList(
        new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_OIL, tmpl, 0x01)
            .addParam(PARAM_SERVICE_REMAINING_VALUE)
            .addParam(PARAM_SERVICE_FORECAST_DISTANCE.toBuilder()
                .predefinedValue((double) FORECAST_DISTANCE_NO_CHANGE)
                .build())
            .addParam(PARAM_SERVICE_MONTH)
            .addParam(PARAM_SERVICE_YEAR)
          .build());
  }
}
