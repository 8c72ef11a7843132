/*
 * Sets up a steering-angle unit the same way as SZL. A shared static map holds one read command
 * for the angle. Each instance registers a live-data job and an adjust job that adds the reset
 * command before the adjust command and carries a 500 ms delay. It differs from SZL only in the
 * angle's scale factor and in building the adjust job per instance.
 */
package pl.pw.edek.ecu.szl;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_SZL;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class SZL_60 extends D_SZL {
  private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

  protected static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 02 F1 22 {A1} {A0}");

  public SZL_60(CarAdapter adapter) {
    super(adapter);
    // Both jobs are instance fields built after super returns, so neither is null when registered.
    registerServiceFunction(SF_LIVE_DATA);
    registerServiceFunction(SF_STEERING_ANGLE_ADJUST);
  }

  /**
   * Static, so they are ready before any instance builds SF_STEERING_ANGLE_ADJUST.
   */
  private static final byte[] CMD_STEERING_ANGLE_RESET = HexString.toBytes("82 02 F1 31 44");
  private static final byte[] CMD_STEERING_ANGLE_ADJUST = HexString.toBytes("82 02 F1 31 43");

  private final JobRequest SF_STEERING_ANGLE_ADJUST = new JobRequest.Builder(
      Ecu.JobRequestType.SF_STEERING_ANGLE_ADJUST).addCmd(CMD_STEERING_ANGLE_RESET)
      .addCmd(CMD_STEERING_ANGLE_ADJUST)
      .delayMs(500)
      .addRelatedDataRequests(SzlLiveDataParam.SzlSteeringAngle)
      .build();

  final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
      .addRelatedDataRequests(SzlLiveDataParam.SzlSteeringAngle).build();

  /**
   * Fills the shared map; a repeated parameter would replace the earlier command.
   */
  private static void addLiveDataCommand(final EcuDataParameter parameter,
      final LiveDataSpecification spec) {
    LD_CMDS.put(parameter, new LiveDataCommand(parameter,
        LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
  }

  private static AnalogValueSpec analog(final int addr, final int offs, final NumberType rawType,
      final double factor, final double offset) {
    return new AnalogValueSpec(addr, rawType, offs, factor, offset);
  }

  static {
    // Same address, offset and raw type as SZL; only the factor differs.
    addLiveDataCommand(SzlLiveDataParam.SzlSteeringAngle,
        analog(0x07, 0x06, NumberType.SINT_16, 0.09999999999999999, 0));
  }

  /**
   * Returns the shared map itself, not a copy.
   */
  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return LD_CMDS;
  }
}
