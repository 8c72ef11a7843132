/*
 * Builds a gearbox control unit whose four live-data readings each use the template read command
 * with a single unsigned-byte raw type. It registers the live-data job and an adaptation reset
 * with the D_EGS base. The parameter-to-command mapping lives in a static map, filled once at
 * class load and returned by getEcuLiveDataCommands.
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

public class GSF21 extends D_EGS {
	
	private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("82 18 F1 21 {A0}");
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	
	private static final void ld(EcuDataParameter param, LiveDataSpecification ldSpec) {
		LD_CMDS.put(param, new LiveDataCommand(param, LD_READ_TMPL.format(ldSpec.getAddr(), ldSpec.getRawDataType().getNoOfBytes()), ldSpec));
	}

	final JobRequest GEARBOX_ADAPTATION_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_ADAPTATION_RESET, 5, HexString.toBytes("82 18 F1 31 A0"));
	final JobRequest GEARBOX_TEMPERATURE_READ = new JobRequest(Ecu.JobRequestType.SF_EGS_TEMPERATURE_READ, 6, HexString.toBytes("82 18 F1 21 0A"));
	/**
	 * Blank final assigned in the constructor, so it must be built there before it is registered.
	 */
	final JobRequest SF_LIVE_DATA;

	public GSF21(CarAdapter adapter) {
		super(adapter);

		SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
		.addRelatedDataRequests(EgsLiveDataParam.TransmissionOilTemp)
        .addRelatedDataRequests(EgsLiveDataParam.TransmissionEngineRpm)
        .addRelatedDataRequests(EgsLiveDataParam.TransmissionTurbineRpm)
        .addRelatedDataRequests(EgsLiveDataParam.TransmissionOutputRpm)
		.build();

		registerServiceFunction(SF_LIVE_DATA);
		registerServiceFunction(GEARBOX_ADAPTATION_RESET);
	}

	private static AnalogValueSpec analog(int addr, NumberType type, double multiplier, double offset) {
		return new AnalogValueSpec(addr, type, multiplier, offset);
	}
	static {
		// All four readings share the same unsigned-byte type, so each template request asks for
		// the same byte count. The three speeds share a multiplier of 30.0, while oil temperature
		// uses 1.0 with an offset of -55.0.
		ld(EgsLiveDataParam.TransmissionOilTemp, analog(10, NumberType.UINT_8, 1.0, -55.0));
		ld(EgsLiveDataParam.TransmissionTurbineRpm, analog(9,  NumberType.UINT_8, 30.0, 0.0));
		ld(EgsLiveDataParam.TransmissionOutputRpm, analog(8,  NumberType.UINT_8, 30.0, 0.0));
		ld(EgsLiveDataParam.TransmissionEngineRpm, analog(12, NumberType.UINT_8, 30.0, 0.0));
	}
	
	/**
	 * Returns the shared static map itself, not a copy.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}
}
