/*
 * Extends GS19 with ten clutch adaptation readings, five fill pressures and five fill times,
 * grouped in the SF_ADAPTATIONS_VALUES service function. It keeps its own static command map. That
 * map is filled at class load with the clutch entries and merged with GS19's four live-data
 * entries on each construction. The getEcuLiveDataCommands override returns the merged map, so
 * both service functions resolve against one map.
 */
package pl.pw.edek.ecu.egs;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class GS19A extends GS19 {

    /**
     * Hides GS19's map of the same name; GS19's static helpers write to their own map, so this one
     * is filled only through the methods declared here.
     */
    private final static Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    static {
        // Pressures are read from block 0xB5 and times from block 0xB4. Within each block the
        // offsets 5, 7, 9, 11 and 13 step by two bytes, one SINT_16 per clutch, and every entry
        // passes 1 and 0 as the last two arguments.
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillPressure1, analog(0xB5, NumberType.SINT_16, 5, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillPressure2, analog(0xB5, NumberType.SINT_16, 7, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillPressure3, analog(0xB5, NumberType.SINT_16, 9, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillPressure4, analog(0xB5, NumberType.SINT_16, 11, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillPressure5, analog(0xB5, NumberType.SINT_16, 13, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillTime1, analog(0xB4, NumberType.SINT_16, 5, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillTime2, analog(0xB4, NumberType.SINT_16, 7, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillTime3, analog(0xB4, NumberType.SINT_16, 9, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillTime4, analog(0xB4, NumberType.SINT_16, 11, 1, 0));
        putLiveDataCommand(EgsLiveDataParam.TransmissionClutchFillTime5, analog(0xB4, NumberType.SINT_16, 13, 1, 0));
    }

    final JobRequest SF_ADAPTATIONS_VALUES = new JobRequest.Builder(Ecu.JobRequestType.SF_ADAPTATIONS_VALUES)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure1)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure2)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure3)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure4)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure5)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime1)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime2)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime3)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime4)
            .addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime5)
            .build();

    /**
     * Unlike GS19's four-argument helper, this one takes an offset inside the block as its third
     * argument.
     */
    private static AnalogValueSpec analog(int addr, NumberType type, int offset, double a, double b) {
        return new AnalogValueSpec(addr, type, offset, a, b);
    }

    /**
     * Same as GS19's helper, but static calls inside this class resolve here, so the static block
     * fills GS19A's map rather than GS19's.
     */
    private static void putLiveDataCommand(EcuDataParameter ecuDataParameter, LiveDataSpecification spec) {
        LD_CMDS.put(ecuDataParameter, new LiveDataCommand(ecuDataParameter, LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    public GS19A(CarAdapter adapter) {
        super(adapter);
        // super.getEcuLiveDataCommands calls GS19's version rather than the override and yields
        // GS19's four entries. Those keys never change, so repeating this on each construction
        // only rewrites the same entries. Before the first GS19A is constructed, the map holds the
        // clutch entries alone.
        LD_CMDS.putAll(super.getEcuLiveDataCommands());

        // Runs after GS19's constructor has already registered the live-data and both reset
        // requests, so this variant offers all four service functions.
        registerServiceFunction(SF_ADAPTATIONS_VALUES);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LD_CMDS;
    }

}
