/*
 * Defines the live-data reads for one SCR control unit. A static block fills a map, shared by all
 * instances, from each parameter to its read command. Each instance registers a live-data job that
 * asks for the same seven parameters the block maps, so every parameter in the job has a matching
 * command. The map is handed out through the getEcuLiveDataCommands override.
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
import pl.pw.edek.interf.livedata.FSeriesLiveDataNoBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class SCR01 extends G_SCR implements FSeriesLiveDataNoBlockAdapter {

  /**
   * Passed as the data-offset argument to every spec built by analog, so all seven entries share
   * it.
   */
  private static final int DATA_OFFSET = 6;
  private static final CommandTemplate LD_READ_TMPL = new CommandTemplate(
      "83 0B F1 22 {A1} {A0}");

  /**
   * Shared by all instances and filled once at class initialization; a second put for the same
   * parameter would replace the first entry.
   */
  private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

  public SCR01(final CarAdapter adapter) {
    super(adapter);
    // SF_LIVE_DATA is already built here, because instance field initializers run after super
    // returns and before this line.
    registerServiceFunction(SF_LIVE_DATA);
  }

  final JobRequest SF_LIVE_DATA = new JobRequest.Builder(
      Ecu.JobRequestType.SF_LIVE_DATA).addRelatedDataRequests(ScrLiveDataParam.AdBlueMassActiveTank)
      .addRelatedDataRequests(ScrLiveDataParam.AdBlueMassPassiveTank)
      .addRelatedDataRequests(ScrLiveDataParam.AdBlueLevelActiveTank)
      .addRelatedDataRequests(ScrLiveDataParam.AdBlueLevelPassiveTank)
      .addRelatedDataRequests(ScrLiveDataParam.AdBlueAddedQuantityActiveTank)
      .addRelatedDataRequests(ScrLiveDataParam.AdBlueAddedQuantityPassiveTank)
      .addRelatedDataRequests(ScrLiveDataParam.AdBlueDosingValveControl).build();

  /**
   * Builds the command by formatting the template with the spec's address and the byte width of
   * its raw type, so UINT_32 and UINT_16 entries yield different commands.
   */
  private static final void addLiveDataCommand(final EcuDataParameter param,
      final LiveDataSpecification spec) {
    LD_CMDS.put(param, new LiveDataCommand(param, LD_READ_TMPL.format(spec.getAddr(),
        spec.getRawDataType().getNoOfBytes()), spec));
  }

  private static AnalogValueSpec analog(final int addr, final NumberType rawType,
      final double factor, final double offset) {
    return new AnalogValueSpec(addr, rawType, DATA_OFFSET, factor, offset);
  }

  static {
    // Each address is paired with its raw width and factor; the offset argument is 0 for all seven
    // entries.
    addLiveDataCommand(ScrLiveDataParam.AdBlueMassActiveTank, analog(0x5E34, NumberType.UINT_32,
        0.001, 0));
    addLiveDataCommand(ScrLiveDataParam.AdBlueMassPassiveTank, analog(0x5E35, NumberType.UINT_32,
        0.001, 0));
    addLiveDataCommand(ScrLiveDataParam.AdBlueLevelActiveTank, analog(0x5E47, NumberType.UINT_16,
        0.01220703125, 0));
    addLiveDataCommand(ScrLiveDataParam.AdBlueLevelPassiveTank, analog(0x5E48, NumberType.UINT_16,
        0.01220703125, 0));
    addLiveDataCommand(ScrLiveDataParam.AdBlueAddedQuantityActiveTank,
        analog(0x5E7F, NumberType.UINT_16, 0.002, 0));
    addLiveDataCommand(ScrLiveDataParam.AdBlueAddedQuantityPassiveTank,
        analog(0x5E80, NumberType.UINT_16, 0.002, 0));
    addLiveDataCommand(ScrLiveDataParam.AdBlueDosingValveControl, analog(0x5E55,
        NumberType.UINT_16, 0.01, 0));
  }

  /**
   * Returns the shared map itself, not a copy, so a change made through it would reach every
   * instance.
   */
  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return LD_CMDS;
  }

}
