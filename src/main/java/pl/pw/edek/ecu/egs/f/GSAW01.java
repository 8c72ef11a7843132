/*
 * Defines four live-data reads for this transmission, and the constructor registers the live-data
 * service function that lists them. The static block builds each read command once from
 * LD_READ_TMPL into the shared LD_CMDS map, and getEcuLiveDataCommands exposes that map. A
 * learning-reset job request is also built, from a fixed byte string rather than from a template.
 */
package pl.pw.edek.ecu.egs.f;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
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

/**
 * Transmission featuring live data
 */
public class GSAW01 extends G_EGS {

	public GSAW01(CarAdapter adapter) {
		super(adapter);
		// SF_LIVE_DATA is an instance field initialised before this body runs, so it is non-null
		// here.
		registerServiceFunction(SF_LIVE_DATA);
	}

	private static final int DATA_OFFSET = 6;

	private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 18 F1 22 {A1} {A0}");

	/**
	 * Filled once by the static block below, which must stay after this declaration and
	 * LD_READ_TMPL so that both are set when it runs.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
			.addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionOilTemp)
			.addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionEngineRpm)
			.addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionInputRpm)
			.addRelatedDataRequests(D_EGS.EgsLiveDataParam.TransmissionOutputRpm)
			.build();

	/**
	 * Built from literal bytes rather than a template, so changing the target or the value means
	 * editing the string itself.
	 */
	final JobRequest GEARBOX_LEARNING_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_LEARNING_RESET, DATA_OFFSET,
			new byte[][] { HexString.toBytes("84 18 F1 2E DA 15 01") });

	static {
		// Oil temperature is read as an unsigned 8-bit value with bias -40. Its request therefore
		// gets a different byte count from the three 16-bit rpm reads, which all use multiplier
		// 0.25.
		addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionOilTemp, analog(0x403D, NumberType.UINT_8, 1, -40));
		addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionInputRpm, analog(0x401C, NumberType.UINT_16, 0.25, 0));
		addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionOutputRpm, analog(0x4009, NumberType.UINT_16, 0.25, 0));
		addLiveDataCommand(D_EGS.EgsLiveDataParam.TransmissionEngineRpm, analog(0x4029, NumberType.UINT_16, 0.25, 0));
	}

	/**
	 * The byte count is taken from the spec's raw data type, so choosing a NumberType also changes
	 * the bytes sent.
	 */
	private static final void addLiveDataCommand(EcuDataParameter param, LiveDataSpecification liveParam) {
		LD_CMDS.put(param, new LiveDataCommand(param, LD_READ_TMPL.format(liveParam.getAddr(), liveParam.getRawDataType().getNoOfBytes()), liveParam));
	}

	/**
	 * All four specs go through this helper, so each one uses DATA_OFFSET (6).
	 */
	private static AnalogValueSpec analog(int addr, NumberType type, double multiplier, double bias) {
		return new AnalogValueSpec(addr, type, DATA_OFFSET, multiplier, bias);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		// Returns the static map itself, shared by every instance.
		return LD_CMDS;
	}

}
