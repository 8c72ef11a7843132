/*
 * Gives a group of G_EPS units steering-angle live data, read from address 0xDB9A at byte position
 * 6 as a signed 16-bit value with factor 0.03125. That command is kept in a static map that
 * getEcuLiveDataCommands returns. The constructor registers a live-data service function for the
 * same parameter. EPS_25, EPS_G01 and EPS_G11 inherit all of this and share this class's single
 * map.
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

public class EPS_20 extends G_EPS {

    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    protected static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 30 F1 22 {A1} {A0}");
    /**
     * Second template, for a routine-start request; only SF_STEERING_ANGLE_RESET below uses it.
     */
    private static final CommandTemplate CMD_START_ROUTINE_TMPL = new CommandTemplate("84 30 F1 31 01 {A1} {A0}");

    /**
     * Static job of type SF_STEERING_ANGLE_ADJUST. It holds one command, made from the routine
     * template formatted with 0xAB69, and lists the steering-angle parameter as related data.
     */
    private static final JobRequest SF_STEERING_ANGLE_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_STEERING_ANGLE_ADJUST)
            .addCmd(CMD_START_ROUTINE_TMPL.format(0xAB69))
            .addRelatedDataRequests(D_SZL.SzlLiveDataParam.SzlSteeringAngle)
            .build();

    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA).addRelatedDataRequests(D_SZL.SzlLiveDataParam.SzlSteeringAngle).build();



	public EPS_20(CarAdapter adapter) {
		super(adapter);
        registerServiceFunction(SF_LIVE_DATA);
	}

    static {
        // Needs LD_CMDS and LD_READ_TMPL to be set already, which their earlier declarations
        // guarantee under source-order static initialization.
        registerLiveData(D_SZL.SzlLiveDataParam.SzlSteeringAngle, analog(0xDB9A, 6, NumberType.SINT_16, 0.03125, 0));
    }

    
    private static void registerLiveData(EcuDataParameter param, LiveDataSpecification spec) {
        LD_CMDS.put(param,
                new LiveDataCommand(
                        param,
                        LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
                        spec));
    }
    
    private static AnalogValueSpec analog(int addr, int pos, NumberType type, double factor, double offset) {
        return new AnalogValueSpec(addr, type, pos, factor, offset);
    }

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}
}
