/*
 * Builds a gearbox control unit that maps each live-data parameter to the command that reads it,
 * and registers four service functions with the D_EGS base. A static block fills one shared map.
 * The four speed and temperature readings get commands formatted from a single template. The ten
 * clutch adaptation values share two fixed commands and differ only by their value spec. The
 * live-data and adaptation jobs name parameters from that map, and getEcuLiveDataCommands hands
 * the map to the base class.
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

public class GSB233 extends D_EGS {

	
	private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("82 18 F1 21 {A0}");

	/**
	 * Shared by every instance and filled once by the static block. It must be declared above that
	 * block, because static initializers run in textual order and the block would otherwise put
	 * into a null map.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	private static final byte[] LD_ADAPT_TIMES_CMD = HexString.toBytes("83 18 F1 22 41 40");
	private static final byte[] LD_ADAPT_PRESSURES_CMD = HexString.toBytes("83 18 F1 22 41 3A");
	
	/**
	 * Builds the request bytes by formatting the template with the spec's address and the byte
	 * count of its raw type, so the spec's number type also sets how much is requested. A second
	 * call with the same parameter replaces the earlier entry.
	 */
	private static void ld(EcuDataParameter param, LiveDataSpecification ldSpec) {
		LD_CMDS.put(param, new LiveDataCommand(param, LD_READ_TMPL.format(ldSpec.getAddr(), ldSpec.getRawDataType().getNoOfBytes()), ldSpec));
	}
	
	/**
	 * Takes ready-made request bytes instead of the template, so several parameters can reuse one
	 * command array.
	 */
	private static void ld(EcuDataParameter param,
			byte[] cmd,
			LiveDataSpecification spec) {
		LD_CMDS.put(param, new LiveDataCommand(param, cmd, spec));
	}


	final JobRequest GEARBOX_ADAPTATION_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_ADAPTATION_RESET, 6, HexString.toBytes("84 18 F1 2E 41 50 00"));
	final JobRequest GEARBOX_LEARNING_RESET = new JobRequest(Ecu.JobRequestType.SF_EGS_LEARNING_RESET, 6, HexString.toBytes("84 18 F1 2E DA 15 00"));
	/**
	 * Groups the four speed and temperature parameters so they are requested together; each one
	 * needs an entry in LD_CMDS to be readable.
	 */
	final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
	.addRelatedDataRequests(EgsLiveDataParam.TransmissionOilTemp)
	.addRelatedDataRequests(EgsLiveDataParam.TransmissionEngineRpm)
    .addRelatedDataRequests(EgsLiveDataParam.TransmissionTurbineRpm)
    .addRelatedDataRequests(EgsLiveDataParam.TransmissionOutputRpm)
	.build();

	private final JobRequest SF_ADAPTATIONS_VALUES = new JobRequest.Builder(Ecu.JobRequestType.SF_ADAPTATIONS_VALUES)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime1)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime2)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime3)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime4)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillTime5)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure1)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure2)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure3)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure4)
			.addRelatedDataRequests(EgsLiveDataParam.TransmissionClutchFillPressure5)
			.build();

	/**
	 * The instance fields above are initialized after super returns and before these calls, so
	 * every job passed here is already built.
	 */
	public GSB233(CarAdapter adapter) {
		super(adapter);
		registerServiceFunction(SF_LIVE_DATA);
		registerServiceFunction(SF_ADAPTATIONS_VALUES);
		registerServiceFunction(GEARBOX_LEARNING_RESET);
		registerServiceFunction(GEARBOX_ADAPTATION_RESET);
	}
	
	private static AnalogValueSpec analog(int addr, NumberType type, double multiplier, double offset) {
		return new AnalogValueSpec(addr, type, multiplier, offset);
	}
	static
	{
		ld(EgsLiveDataParam.TransmissionOilTemp, analog(1, NumberType.SINT_16, 1.0, -48.0));

		ld(EgsLiveDataParam.TransmissionTurbineRpm, analog(5, NumberType.UINT_16, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionOutputRpm, analog(4, NumberType.UINT_16, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionEngineRpm, analog(6, NumberType.UINT_16, 1.0d, 0.0d));

		// These use the AnalogValueSpec constructor that takes the number type first. All five
		// fill times reuse LD_ADAPT_TIMES_CMD and differ only in the second argument, which rises
		// by two from 6 to 14.
		ld(EgsLiveDataParam.TransmissionClutchFillTime1,LD_ADAPT_TIMES_CMD, new AnalogValueSpec(NumberType.SINT_16,  6, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionClutchFillTime2,LD_ADAPT_TIMES_CMD, new AnalogValueSpec(NumberType.SINT_16,  8, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionClutchFillTime3,LD_ADAPT_TIMES_CMD, new AnalogValueSpec(NumberType.SINT_16, 10, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionClutchFillTime4,LD_ADAPT_TIMES_CMD, new AnalogValueSpec(NumberType.SINT_16, 12, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionClutchFillTime5,LD_ADAPT_TIMES_CMD, new AnalogValueSpec(NumberType.SINT_16, 14, 1.0d, 0.0d));

		// Same layout as the fill times, but read through LD_ADAPT_PRESSURES_CMD.
		ld(EgsLiveDataParam.TransmissionClutchFillPressure1,LD_ADAPT_PRESSURES_CMD, new AnalogValueSpec(NumberType.SINT_16,  6, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionClutchFillPressure2,LD_ADAPT_PRESSURES_CMD, new AnalogValueSpec(NumberType.SINT_16,  8, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionClutchFillPressure3,LD_ADAPT_PRESSURES_CMD, new AnalogValueSpec(NumberType.SINT_16, 10, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionClutchFillPressure4,LD_ADAPT_PRESSURES_CMD, new AnalogValueSpec(NumberType.SINT_16, 12, 1.0d, 0.0d));
		ld(EgsLiveDataParam.TransmissionClutchFillPressure5,LD_ADAPT_PRESSURES_CMD, new AnalogValueSpec(NumberType.SINT_16, 14, 1.0d, 0.0d));

	}


	/**
	 * Returns the static map itself rather than a copy, so all instances share one set of entries.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}
}
