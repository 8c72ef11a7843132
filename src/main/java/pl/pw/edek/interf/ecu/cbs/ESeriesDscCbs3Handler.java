/*
 * Offers front and rear brake resets that are built once, as constants, from one fixed template
 * addressed to 29, with no token substitution. Each formats the template with an item code and
 * 100: 0x02 (BRAKE_PADS_FRONT) or 0x06 (BRAKE_PADS_REAR).
 */
package pl.pw.edek.interf.ecu.cbs;

import java.util.Arrays;
import java.util.List;

import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public interface ESeriesDscCbs3Handler extends CbsHandler {

  /**
   * Shared by both the front job and the rear job.
   */
  CommandTemplate SERVICE_BRAKES_REAR_RESET_TMPL
      = new CommandTemplate("89 29 F1 2E 10 01 01 {A0} {B0} 1F FF FF");
  LiveDataSpecification SERVICE_REMAINING_VALUE_SPEC
      = new AnalogValueSpec(NumberType.UINT_8, 0, 1.0, 0.0);

  JobRequest SF_SERVICE_RESET_BRAKES_FRONT = new JobRequest.Builder(
      Ecu.JobRequestType.SF_SERVICE_RESET_BRAKES_FRONT,
      SERVICE_BRAKES_REAR_RESET_TMPL.format(0x02, 100)).build();
  JobRequest SF_SERVICE_RESET_BRAKES_REAR = new JobRequest.Builder(
      Ecu.JobRequestType.SF_SERVICE_RESET_BRAKES_REAR,
      SERVICE_BRAKES_REAR_RESET_TMPL.format(0x06, 100))
      .build();

  @Override
  default List<JobRequest> getCbsServiceFunctions() {
    // Returns the same two shared JobRequest instances on every call, front first.
    return Arrays.asList(SF_SERVICE_RESET_BRAKES_FRONT, SF_SERVICE_RESET_BRAKES_REAR);
  }
}
