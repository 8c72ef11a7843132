/*
 * Builds two plain reset jobs from one template with the address resolved: vehicle check with 0x11
 * (VEHICLE_CHECK) and brake fluid with 0x03 (BRAKE_FLUID), each formatted with 100. The pattern
 * has no ${UNIT} token, so getUnit does not affect it.
 */
package pl.pw.edek.interf.ecu.cbs;

import java.util.Arrays;
import java.util.List;

import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public interface ESeriesKombiCbs3Handler extends CbsHandler {

  String CBS_RESET_PATTERN =
      "89 ${ECU_ADDR} F1 2E 10 01 01 {A0} {B0} 1F FF FF";

  @Override
  default List<JobRequest> getCbsServiceFunctions() {
    String cmd = replaceTokens(CBS_RESET_PATTERN);

    CommandTemplate tmpl = new CommandTemplate(cmd);
    return Arrays.asList(
        new JobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_VEHICLE_CHECK,
            tmpl.format(0x11, 100)).build(),
        new JobRequest.Builder(Ecu.JobRequestType.SF_SERVICE_RESET_BRAKE_FLUID,
            tmpl.format(0x03, 100)).build()
    );
  }
}
