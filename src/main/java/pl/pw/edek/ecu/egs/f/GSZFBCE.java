/*
 * Defines four live-data reads and two reset writes for this transmission, and the constructor
 * registers all three as service functions. The static block builds each read from LD_READ_TMPL
 * into the shared LD_CMDS map via addLiveDataCommand, and getEcuLiveDataCommands exposes that map.
 * The layout matches GS100A except for the oil-temperature read and the value written by the
 * learning reset. GSZFBHY1 subclasses it without changes.
 */
package pl.pw.edek.ecu.egs.f;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EGS;
import pl.pw.edek.ecu.fseries.G_EGS;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.FSeriesLiveDataNoBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class GSZFBCE extends G_EGS implements FSeriesLiveDataNoBlockAdapter {

    public GSZFBCE(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(SF_LIVE_DATA);
        registerServiceFunction(GEARBOX_LEARNING_RESET);
        registerServiceFunction(GEARBOX_ADAPTATION_RESET);
    }

    /**
     * Serves both as the reset jobs' offset and as the default offset that analog() inserts.
     */
    private static final int DATA_OFEST = 6;

    private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 18 F1 22 {A1} {A0}");

    /**
     * Protected, so subclasses can reuse it. Its format call takes an address and one data value,
     * as in the two reset jobs below.
     */
    protected static final CommandTemplate COMP_CONTROL_TMPL = new CommandTemplate("84 18 F1 2E {A1} {A0} {B0}");

    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    /**
     * Each of the four parameters listed here has a matching entry in LD_CMDS from the static
     * block.
     */
    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionOilTemp)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionEngineRpm)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionInputRpm)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionOutputRpm)
            .build();

    /**
     * Writes value 1 to 0xDA15, where GS100A writes 0 to the same address.
     */
    final JobRequest GEARBOX_LEARNING_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_LEARNING_RESET, DATA_OFEST, new byte[][] { COMP_CONTROL_TMPL.format(0xDA15, 1) });

    /**
     * Same address and value as GS100A's adaptation reset.
     */
    final JobRequest GEARBOX_ADAPTATION_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_ADAPTATION_RESET, DATA_OFEST,
            new byte[][] { COMP_CONTROL_TMPL.format(0x4150, 0) });

    static {
        // An unsigned single-byte read with bias -40, unlike the signed 16-bit rpm reads that
        // follow, so the byte count passed to the template differs.
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionOilTemp, analog(0x6000, NumberType.UINT_8, 1, -40));
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionInputRpm, analog(0xDA2A, NumberType.SINT_16, 1, 0));
        // Shares address 0xDA2A with input rpm, so the request bytes are identical; offset 8 is
        // set directly through the constructor's third argument instead of DATA_OFEST.
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionOutputRpm, new AnalogValueSpec(0xDA2A, NumberType.SINT_16, 8, 1, 0));
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionEngineRpm, analog(0xDA34, NumberType.SINT_16, 1, 0));
    }

    /**
     * A later put for the same parameter would replace the earlier entry, so each parameter is
     * added once in the static block.
     */
    private static final void addLiveDataCommand(EcuDataParameter param, LiveDataSpecification liveParam) {
        LD_CMDS
                .put(
                        param,
                        new LiveDataCommand(param, LD_READ_TMPL.format(liveParam.getAddr(), liveParam.getRawDataType().getNoOfBytes()),
                                liveParam));
    }

    /**
     * Reorders the arguments into constructor order, inserting DATA_OFEST (6) as the third
     * argument.
     */
    private static AnalogValueSpec analog(int addr, NumberType dataType, double mul, double bias) {
        return new AnalogValueSpec(addr, dataType, DATA_OFEST, mul, bias);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the shared static map, so GSZFBHY1 instances see the same entries.
        return LD_CMDS;
    }

}
