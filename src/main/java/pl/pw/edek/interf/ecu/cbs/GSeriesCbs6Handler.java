/*
 * Keeps the ESeries pattern and parameter constants but switches the unit byte to UNIT_X10KM. It
 * presets every oil-reset parameter except remaining value.
 */
package pl.pw.edek.interf.ecu.cbs;

import java.util.Arrays;
import java.util.List;

import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public interface GSeriesCbs6Handler extends FSeriesCbsHandler {

  @Override
  default List<JobRequest> getCbsServiceFunctions() {
    String cmd = replaceTokens(CBS_RESET_PATTERN);

    CommandTemplate tmpl = new CommandTemplate(cmd);
    // The forecast preset 0.0 equals FORECAST_DISTANCE_DEFAULT. Month 15.0 is 0x0F, and year
    // 2063.0 is 63 (0x3F) above the year spec's 2000.0.
    return Arrays.asList(
        new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_OIL, tmpl, 0x01)
            .addParam(PARAM_SERVICE_REMAINING_VALUE)
            .addParam(PARAM_SERVICE_FORECAST_DISTANCE.toBuilder().predefinedValue(0.0).build())
            .addParam(PARAM_SERVICE_MONTH.toBuilder().predefinedValue(15.0).build())
            .addParam(PARAM_SERVICE_YEAR.toBuilder().predefinedValue(2063.0).build())
            .build());
  }

  @Override
  default byte getUnit() {
    // replaceTokens picks this up, so the ${UNIT} slot becomes the UNIT_X10KM byte.
    return CbsHandler.UNIT_X10KM;
  }
}
