/*
 * Supports a transmission controller variant with four live-data readings and two reset routines.
 * A static map, filled once when the class loads, ties each live-data parameter to a read command
 * built from LD_READ_TMPL and its value spec. The getEcuLiveDataCommands override exposes that
 * map, and SF_LIVE_DATA groups the same four parameters. The constructor registers the live-data
 * request and both resets.
 */
package pl.pw.edek.ecu.egs;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EGS;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class GS19 extends D_EGS {

    // read data block: 82 18 F1 21 {block number}
    protected final static CommandTemplate LD_READ_TMPL = new CommandTemplate("82 18 F1 21 {A0}");
    /**
     * Static, so every GS19 instance shares one map, and getEcuLiveDataCommands returns it
     * directly rather than a copy.
     */
    private final static Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    static {
        // This block must stay below LD_READ_TMPL and LD_CMDS: static initialisers run in textual
        // order, and putLiveDataCommand would otherwise find the map still null.
        putLiveDataCommand(EgsLiveDataParam.TransmissionOilTemp, analog(0x01, NumberType.UINT_8, 1, -40));
        putLiveDataCommand(EgsLiveDataParam.TransmissionTurbineRpm, analog(0x05, NumberType.UINT_8, 32, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionOutputRpm, analog(0x04, NumberType.UINT_8, 32, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionEngineRpm, analog(0x06, NumberType.UINT_8, 32, 0));
    }

    private static void putLiveDataCommand(EcuDataParameter ecuDataParameter, LiveDataSpecification spec) {
        // Both the spec's address and its raw type's byte count are passed to format, so each
        // command is derived from the spec itself.
        LD_CMDS.put(ecuDataParameter, new LiveDataCommand(ecuDataParameter, LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    /**
     * Passes byte number, raw type, multiplier and addend straight to AnalogValueSpec; the oil
     * temperature entry, for example, uses multiplier 1 and addend -40, and the three speeds use
     * multiplier 32 and addend 0.
     */
    private static AnalogValueSpec analog(int byteNo, NumberType rawData, double multi, double addend) {
        return new AnalogValueSpec(byteNo, rawData, multi, addend);
    }

    final JobRequest GEARBOX_ADAPTATION_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_ADAPTATION_RESET, 5,
            HexString.toBytes("82 18 F1 31 A0")); // param A0

    final JobRequest GEARBOX_LEARNING_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_LEARNING_RESET, 5,
            HexString.toBytes("82 18 F1 31 0F")); // param 0F

    /**
     * The four parameters grouped here are exactly the ones keyed in LD_CMDS.
     */
    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionOilTemp)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionEngineRpm)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionTurbineRpm)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionOutputRpm)
            .build();

    public GS19(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(SF_LIVE_DATA);
        registerServiceFunction(GEARBOX_LEARNING_RESET);
        registerServiceFunction(GEARBOX_ADAPTATION_RESET);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LD_CMDS;
    }

}
