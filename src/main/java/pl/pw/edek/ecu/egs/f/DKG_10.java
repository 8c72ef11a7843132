/*
 * Maps five transmission live-data parameters to read commands and registers the live-data service
 * function in the constructor. A static block fills the class-wide LD_CMDS map once, when the
 * class loads, by formatting LD_READ_TMPL for each parameter. The getEcuLiveDataCommands override
 * exposes that map. The SF_LIVE_DATA request names the same five parameters, and each of them has
 * an entry in the map.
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
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DKG_10 extends G_EGS {

    public DKG_10(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(SF_LIVE_DATA);
    }

    private static final int DATA_OFFSET = 6;

    /**
     * In addLiveDataCommand, format receives the parameter's address and the byte count of its raw
     * data type, giving one request per parameter.
     */
    private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 18 F1 22 {A1} {A0}");

    /**
     * Static, so one map serves every instance; it is keyed by parameter, so a second put for the
     * same parameter would replace the first.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    /**
     * Instance field initialised after super(adapter) returns and before the constructor body, so
     * it is already built when registerServiceFunction reads it.
     */
    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionOilTemp)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionEngineRpm)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionInputRpm1)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionInputRpm2)
            .addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionOutputRpm)
            .build();

    static {
        // All five parameters read address 0xDE30, so the 16-bit reads share identical request
        // bytes and differ only in the offset. This helper takes the offset second, while the
        // AnalogValueSpec constructor takes it third.
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionEngineRpm, analog(0xDE30, 6, NumberType.UINT_16, 0.25, 0));
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionInputRpm1, analog(0xDE30, 8, NumberType.UINT_16, 0.25, 0));
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionInputRpm2, analog(0xDE30, 10, NumberType.UINT_16, 0.25, 0));
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionOutputRpm, analog(0xDE30, 12, NumberType.SINT_16, 0.5, 0));
        addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionOilTemp, analog(0xDE30, 30, NumberType.SINT_16, 1, 0));
    }

    /**
     * Reads LD_READ_TMPL and writes LD_CMDS, which works because both static fields are declared
     * above the static block and so are set before it runs.
     */
    private static final void addLiveDataCommand(EcuDataParameter param, LiveDataSpecification liveParam) {
        LD_CMDS.put(param, new LiveDataCommand(param, LD_READ_TMPL.format(liveParam.getAddr(), liveParam.getRawDataType().getNoOfBytes()), liveParam));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the shared static map itself rather than a copy, so a change made through it
        // would affect every instance.
        return LD_CMDS;
    }

    private static AnalogValueSpec analog(int addr, int offset, NumberType type, double multiplier, double bias) {
        return new AnalogValueSpec(addr, type, offset, multiplier, bias);
    }
}
