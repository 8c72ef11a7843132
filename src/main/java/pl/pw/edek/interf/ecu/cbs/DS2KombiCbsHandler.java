/*
 * Builds one oil-reset job: the ECU address is put into a short fixed pattern, and the template is
 * then formatted with 0x01, the MOTOR_OIL code.
 */
package pl.pw.edek.interf.ecu.cbs;

import java.util.Arrays;
import java.util.List;

import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public interface DS2KombiCbsHandler extends CbsHandler {

  String CBS_RESET_PATTERN =
      "${ECU_ADDR} 06 0C 12 {A0}";

  @Override
  default List<JobRequest> getCbsServiceFunctions() {
    String cmd = replaceTokens(CBS_RESET_PATTERN);

    CommandTemplate tmpl = new CommandTemplate(cmd);
    return Arrays.asList(
        new JobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_OIL, tmpl.format(0x01)).build());
  }
}
