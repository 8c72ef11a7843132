/*
 * Sets up a steering-angle unit with two jobs. One is a live-data read of the steering angle. The
 * other sends two fixed commands and carries a 500 ms delay and a request for the same angle. The
 * angle's read command is built once in a static block into a shared map, which
 * getEcuLiveDataCommands returns. Unlike the SCR classes, the data offset is passed to analog per
 * entry.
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

public class SZL extends D_SZL {
  private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

  protected static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 02 F1 22 {A1} {A0}");

  public SZL(CarAdapter adapter) {
    super(adapter);
    // SF_LIVE_DATA is an instance field set before this line; SF_STEERING_ANGLE_ADJUST is static
    // and built at class initialization.
    registerServiceFunction(SF_LIVE_DATA);
    registerServiceFunction(SF_STEERING_ANGLE_ADJUST);
  }

  /**
   * Both arrays must stay above SF_STEERING_ANGLE_ADJUST: static fields initialize in textual
   * order, and the builder would otherwise receive null.
   */
  private static final byte[] CMD_STEERING_ANGLE_RESET = HexString.toBytes("82 02 F1 31 44");
  private static final byte[] CMD_STEERING_ANGLE_ADJUST = HexString.toBytes("82 02 F1 31 43");

  /**
   * The reset command is added before the adjust command, in that order.
   */
  private static final JobRequest SF_STEERING_ANGLE_ADJUST = new JobRequest.Builder(
      Ecu.JobRequestType.SF_STEERING_ANGLE_ADJUST).addCmd(CMD_STEERING_ANGLE_RESET)
      .addCmd(CMD_STEERING_ANGLE_ADJUST)
      .delayMs(500)
      .addRelatedDataRequests(SzlLiveDataParam.SzlSteeringAngle)
      .build();

  final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
      .addRelatedDataRequests(SzlLiveDataParam.SzlSteeringAngle).build();

  private static void addLiveDataCommand(final EcuDataParameter parameter,
      final LiveDataSpecification spec) {
    LD_CMDS.put(parameter, new LiveDataCommand(parameter,
        LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
  }

  /**
   * Unlike the SCR helpers, the caller supplies the data offset, which is 0x06 for the one entry.
   */
  private static AnalogValueSpec analog(final int addr, final int offs, final NumberType rawType,
      final double factor, final double offset) {
    return new AnalogValueSpec(addr, rawType, offs, factor, offset);
  }

  static {
    addLiveDataCommand(SzlLiveDataParam.SzlSteeringAngle,
        analog(0x07, 0x06, NumberType.SINT_16, 0.043950010681478316, 0));
  }

  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return LD_CMDS;
  }

}
