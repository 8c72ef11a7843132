/*
 * Describes the steering-column unit, which reads steering angle as live data. The static block
 * runs after the static fields declared above it, so LD_CMDS and LD_READ_TMPL exist when it
 * registers the SteeringAngle command and fills IDENTIFIERS_UDS. Each instance then registers a
 * live-data service function tied to that parameter. getEcuLiveDataCommands and getEcuIdsUds
 * return the shared static tables to BasicEcu.
 */
package pl.pw.edek.ecu.fseries;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_DSC;
import pl.pw.edek.ecu.szl.f.SZL_01;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class G_SZL extends BasicEcu {

    private static final int DATA_OFEST = 6;
    /**
     * Shared by every instance and filled only in the static block; a second registration for the
     * same parameter replaces the first.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
    private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 02 F1 22 {A1} {A0}");
    private static final EcuId[] IDENTIFIERS_UDS;
    /**
     * An instance field, so each G_SZL builds its own request, which the constructor then
     * registers.
     */
    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
        .addRelatedDataRequests(D_DSC.DscLiveDataParam.SteeringAngle)
        .build();

    static {
        // Reuses the DSC steering-angle parameter as the key, so this unit answers requests for
        // the same parameter as D_DSC.
        registerLiveDataCommand(
            D_DSC.DscLiveDataParam.SteeringAngle,
            analog(0xD079, NumberType.UINT_16, 0.0439453125, -1439.9560546875));

        IDENTIFIERS_UDS = new EcuId[]{
            EcuId.of("0F1280", SZL_01.class, "Schaltzentrum Lenksäule (mit Lenkwinkelsensor)")};

    }

    public G_SZL(CarAdapter com) {
        super(com, EcuType.G_SZL, new FSeriesErrorMemoryHandler());
        registerServiceFunction(SF_LIVE_DATA);
    }

    /**
     * Builds the request bytes by filling the template with the address and the byte count of the
     * raw number type. The command keeps the parameter and its specification so the response can
     * be decoded later.
     */
    private static void registerLiveDataCommand(EcuDataParameter param, LiveDataSpecification spec) {
        LD_CMDS.put(
            param,
            new LiveDataCommand(
                param,
                LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
                spec));
    }

    private static AnalogValueSpec analog(int addr, int length, NumberType numberType, double multiplier, double scalingFactor) {
        return new AnalogValueSpec(addr, numberType, length, multiplier, scalingFactor);
    }

    /**
     * Passes DATA_OFEST in the constructor slot that the five-argument overload fills with its
     * length argument.
     */
    private static AnalogValueSpec analog(int addr, NumberType numberType, double multiplier, double scalingFactor) {
        return new AnalogValueSpec(addr, numberType, DATA_OFEST, multiplier, scalingFactor);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LD_CMDS;
    }

    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }
}
