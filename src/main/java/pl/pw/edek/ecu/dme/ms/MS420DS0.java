/*
 * Describes one engine ECU to the MotorEcu base. A static table maps each supported live-data
 * request to the command to send and to where and how its value is scaled in the reply, and the
 * constructor registers an engine-fan control job. The base reads that table through
 * getEcuLiveDataCommands and passes each reply to processLiveData. That method handles injector
 * adjustment requests itself and delegates every other request.
 */
package pl.pw.edek.ecu.dme.ms;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.ecu.engine.petrol.M52PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;
import pl.pw.edek.interf.livedata.units.ConversionResult;
import pl.pw.edek.interf.livedata.units.UnitsConverter;

public class MS420DS0 extends MotorEcu implements M52PetrolEngine {

	private static final String LD_LAMBDA_READ_REQ = "12 05 0B 91";

	private static final String LD_VANOS_READ_REQ = "12 05 0B 90";

	private static final String INJ_REQ = "12 05 2B 05";

	/**
	 * This template has no placeholder, so every entry added through the two-argument ld shares
	 * this one request and differs only by byte offset.
	 */
	private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("12 05 0B 03");

	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");

	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("12 06 22 {A0} {B0}");

	/**
	 * The static block below fills this map, and it must stay declared above that block because
	 * static initialisers run in textual order. A second put for the same request replaces the
	 * first.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	static {
		// ldOffset adds 3 to every position, so Rpm is read as a 16-bit value at bytes 3–4 and
		// VehicleSpeed as one byte at 5.
		int ldOffset = 3;
		ld(LiveDataRequest.Rpm, analog(NumberType.UINT_16, ldOffset + 0, 1, 0));
		ld(LiveDataRequest.VehicleSpeed, analog(NumberType.UINT_8, ldOffset + 2, 1, 0));

		ld(LiveDataRequest.AccelerationPedalPos, analog(NumberType.UINT_8, ldOffset+3, 0.46862, 0));
		ld(LiveDataRequest.ThrottleBodyPosition, analog(NumberType.UINT_8, ldOffset+4, 0.46862, 0));
		ld(LiveDataRequest.AirMassKgh, analog(NumberType.UINT_16, ldOffset+5, 0.25, 0));
		ld(LiveDataRequest.AirIntakeTemperature, analog(NumberType.UINT_8, ldOffset+7, 0.75, -48));
		ld(LiveDataRequest.CoolantTemperature, analog(NumberType.UINT_8, ldOffset+8, 0.75, -48));
		ld(LiveDataRequest.OilTemperature, analog(NumberType.UINT_8, ldOffset+9, 0.7963, -48));
		ld(LiveDataRequest.CoolerOutletTemperature, analog(NumberType.UINT_8, ldOffset+10, 0.75, -48));
		
		ld(LiveDataRequest.LambdaIntegrator1, analog(NumberType.UINT_16, ldOffset + 21, 1.0 / 65535.0, 0.5));
		ld(LiveDataRequest.LambdaIntegrator2, analog(NumberType.UINT_16, ldOffset + 23, 1.0 / 65535.0, 0.5));
		// These four share one reply: bank 1 offset at byte 4, bank 1 multiplication at 6, bank 2
		// offset at 8 and bank 2 multiplication at 10.
		ld(LiveDataRequest.LambdaAdaptionOffsetMsBank1, LD_LAMBDA_READ_REQ, new AnalogValueSpec(NumberType.UINT_16, ldOffset+1, 0.004,-131.072));
		ld(LiveDataRequest.LambdaAdaptionOffsetMsBank2, LD_LAMBDA_READ_REQ, new AnalogValueSpec(NumberType.UINT_16, ldOffset+5, 0.004,-131.072));
		ld(LiveDataRequest.LambdaAdaptionMultiplicationBank1, LD_LAMBDA_READ_REQ, new AnalogValueSpec(NumberType.UINT_16, ldOffset+3, 0.001526,-50));
		ld(LiveDataRequest.LambdaAdaptionMultiplicationBank2, LD_LAMBDA_READ_REQ, new AnalogValueSpec(NumberType.UINT_16, ldOffset+7, 0.001526,-50));

		ld(LiveDataRequest.IgnitionAngleCyl1, analog(NumberType.UINT_8, ldOffset + 11, -0.375, 72));
		ld(LiveDataRequest.InjectionQuantityMs, analog(NumberType.UINT_8, ldOffset + 13, 1 / 255.0, 0));
		
		ld(LiveDataRequest.BatteryVoltage, analog(NumberType.UINT_8, ldOffset + 20, 0.102, 0));

		// Camshaft values share one reply, with intake actual and expected at bytes 3 and 4 and
		// exhaust at 9 and 10; the exhaust scale is negated.
		ld(LiveDataRequest.CamshaftPositionIntake, LD_VANOS_READ_REQ, new AnalogValueSpec(NumberType.UINT_8, ldOffset, 0.375, 60));
		ld(LiveDataRequest.CamshaftPositionIntakeExpected, LD_VANOS_READ_REQ, new AnalogValueSpec(NumberType.UINT_8, ldOffset+1, 0.375, 60));
		ld(LiveDataRequest.CamshaftPositionExhaust, LD_VANOS_READ_REQ, new AnalogValueSpec(NumberType.UINT_8, ldOffset+6, -0.375, -60));
		ld(LiveDataRequest.CamshaftPositionExhaustExpected, LD_VANOS_READ_REQ, new AnalogValueSpec(NumberType.UINT_8, ldOffset+7, -0.375, -60));

		// Positions do not follow cylinder order (1 at 4, 2 at 12, 3 at 8, 4 at 14, 5 at 6, 6 at
		// 10). Scale 1 and subtrahend 0 keep the raw 16-bit count for processLiveData to convert.
		ld(LiveDataRequest.Cylinder1Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 4, 1, 0));
		ld(LiveDataRequest.Cylinder2Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 12, 1, 0));
		ld(LiveDataRequest.Cylinder3Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 8, 1, 0));
		ld(LiveDataRequest.Cylinder4Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 14, 1, 0));
		ld(LiveDataRequest.Cylinder5Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 6, 1, 0));
		ld(LiveDataRequest.Cylinder6Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 10, 1, 0));
	}

	/**
	 * Takes the address from the specification and formats it into the shared read template.
	 */
	private static final void ld(LiveDataRequest rq, LiveDataSpecification lds) {
		CD_CMDS.put(rq, new LiveDataCommand(rq, LD_READ_TMPL.format(lds.getAddr()), lds));
	}
	
	private static final void ld(LiveDataRequest rq, String command, LiveDataSpecification lds) {
		CD_CMDS.put(rq, new LiveDataCommand(rq, command, lds));
	}

	/**
	 * Fixes the address at 0 for entries read through the shared template.
	 */
	private static LiveDataSpecification analog(NumberType nt, int offset, double multiplier, double subtrahend) {
		return new AnalogValueSpec(0, nt, offset, multiplier, subtrahend);
	}

	/**
	 * One raw byte scaled by 100/255, so 255 reads as 100 percent. Its address 0x8E also fills the
	 * fan job's command template.
	 */
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x8E, NumberType.UINT_8, 6, 100 / 255.0, 0);

	private final JobRequest SF_ENGINE_FAN_CTRL;

	public MS420DS0(CarAdapter adapter) {
		super(adapter, new Ds2ErrorMemoryHandler(10));
		// The clean-up command fills the same template with the fan address and 0. It is scheduled
		// 2000 ms later and may be omitted, and coolant temperature is attached as related data.
		SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 0, 95, 10))
				.cleanUpCmd(COMP_CTRL_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr(), 0))
				.addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
				.setCleanUpAfterMs(2000)
				.cleanOmissionAllowed(true).build();
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		// Returns the shared static map itself, so every instance reads the same table.
		return CD_CMDS;
	}

	@Override
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(List<EcuDataParameter> req) throws IOException, EcuException {
		// Injector adjustments are always read in series, even when the parallel path is called.
		return injectorsAdjustmentsInSeries(req);
	}
	
	@Override
	protected LiveDataResponse processLiveData(LiveDataCommand cmd, byte[] response) throws IOException, EcuException {
		if (getInjectorsAdjustmentsRequests().contains(cmd.getRequest())) {
			LiveDataSpecification ls = cmd.getSpecification();
			// The data offset passes through getLiveDataOffset before parsing, and with scale 1
			// the value is the raw count.
			final double value = ls.parse(response, getLiveDataOffset(ls.getDataOffset())).getValue();
			final double injCor;
			// Counts below 32768 give no correction. Higher counts measure down from 65535 in
			// steps of 1/818, so 65535 gives 0, 64717 gives 1.0 and 32768 gives about 40.06.
			if (value < 32768) {
				injCor = 0.0;
			} else {
				injCor = (65535 - value) / 818.0;
			}
			// Converts into the units chosen in the global configuration and labels the response
			// with the converted unit.
			final ConversionResult conversionResult = UnitsConverter
					.convert(cmd.getUnit(), injCor, EdekConfig.getInstance().getUnits());
			LiveDataResponse liveDataResponse = new LiveDataResponse(cmd.getName(), conversionResult.getValue(),
					conversionResult.getUnit().getLabel());
			liveDataResponse.setResponse(response);
			return liveDataResponse;
		}
		return super.processLiveData(cmd, response);
	}

	@Override
	public boolean hasDpf() {
		// hasDpf and hasNox both report false for this ECU.
		return false;
	}

	@Override
	public boolean hasNox() {
		return false;
	}

}
