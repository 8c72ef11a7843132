/*
 * Defines live-data reads for another SCR control unit with the same template and data offset as
 * SCR01, but only one parameter, the active tank level, read as an unsigned byte. The static block
 * fills the shared map, the constructor registers the one-parameter job, and the override hands
 * the map out.
 */
package pl.pw.edek.ecu.scr.fseries;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_SCR;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class SCR03 extends G_SCR {

  private static final int DATA_OFFSET = 6;
  private static final CommandTemplate LD_READ_TMPL = new CommandTemplate(
      "83 0B F1 22 {A1} {A0}");

  /**
   * Static and shared by every instance; the static block below fills it and must stay after this
   * declaration.
   */
  private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

  public SCR03(final CarAdapter adapter) {
    super(adapter);
    // SF_LIVE_DATA is non-null here because instance initializers run right after super returns.
    registerServiceFunction(SF_LIVE_DATA);
  }

  final JobRequest SF_LIVE_DATA = new JobRequest.Builder(
      Ecu.JobRequestType.SF_LIVE_DATA).addRelatedDataRequests(ScrLiveDataParam.AdBlueLevelActiveTank)
      .build();

  private static final void addLiveDataCommand(final EcuDataParameter param,
      final LiveDataSpecification spec) {
    // For the single UINT_8 entry, the byte count passed to format comes from NumberType.UINT_8.
    LD_CMDS.put(param, new LiveDataCommand(param, LD_READ_TMPL.format(spec.getAddr(),
        spec.getRawDataType().getNoOfBytes()), spec));
  }

  private static AnalogValueSpec analog(final int addr, final NumberType rawType,
      final double factor, final double offset) {
    return new AnalogValueSpec(addr, rawType, DATA_OFFSET, factor, offset);
  }

  static {
    addLiveDataCommand(ScrLiveDataParam.AdBlueLevelActiveTank, analog(0xD2EE, NumberType.UINT_8,
        0.39215686, 0));
  }

  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return LD_CMDS;
  }
}
