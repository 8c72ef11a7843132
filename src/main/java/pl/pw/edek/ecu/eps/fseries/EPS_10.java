/*
 * Adds steering-angle live data to G_EPS. A static initializer builds one LiveDataCommand from an
 * address, byte position, number type, factor and offset, and stores it in a class-wide map that
 * getEcuLiveDataCommands hands to the base class. Each instance also registers an SF_LIVE_DATA
 * service function tied to the same steering-angle parameter, so the job and the map share one
 * key.
 */
package pl.pw.edek.ecu.eps.fseries;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_SZL;
import pl.pw.edek.ecu.fseries.G_EPS;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class EPS_10 extends G_EPS {

    protected static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 30 F1 22 {A1} {A0}");

    /**
     * Static and shared by every instance; it is filled once during class initialization and
     * returned as is, not copied.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
            .addRelatedDataRequests(D_SZL.SzlLiveDataParam.SzlSteeringAngle)
            .build();

    public EPS_10(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(SF_LIVE_DATA);
    }

    static {
        // Static initializers run in source order, so this must stay after LD_READ_TMPL and
        // LD_CMDS; placed above them, registerLiveData would hit a null map.
        registerLiveData(D_SZL.SzlLiveDataParam.SzlSteeringAngle, analog(0xDB81, 14, NumberType.SINT_16, 0.043750082031403806, 0));
    }

    private static void registerLiveData(EcuDataParameter param, LiveDataSpecification spec) {
        LD_CMDS.put(param,
                new LiveDataCommand(
                        param,
                        LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
                        spec));
    }

    /**
     * Reorders its arguments: pos comes second here but third in the AnalogValueSpec constructor.
     */
    private static AnalogValueSpec analog(int addr, int pos, NumberType type, double factor, double offset) {
        return new AnalogValueSpec(addr, type, pos, factor, offset);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LD_CMDS;
    }
}
