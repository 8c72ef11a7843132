/*
 * Describes a second engine ECU to the MotorEcu base. A static table maps live-data requests to
 * command bytes and reply scaling, and each instance registers two jobs: engine-fan control and
 * adaptation reset. Most values come from one shared read at fixed byte positions. Lambda sensor
 * voltages, mixture adaptations and injector adjustments each use a fixed command of their own.
 * The reset job offers a choice of adaptation IDs, each shown with a description taken from
 * EngineAdaptation.
 */
package pl.pw.edek.ecu.dme.ms;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.M54PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * MS430 engine ECU, addressed as 0x12.
 */
public class MS430DS0 extends MotorEcu implements M54PetrolEngine {

	private static final String LD_MIXTURE_ADAPT_REQ = "12 05 0B 91";

	private static final String LD_LS_1_BEFORE_CAT_REQ = "12 09 0B 02 0E 00 00 01";

	private static final String LD_LS_2_BEFORE_CAT_REQ = "12 09 0B 02 0E 00 00 02";

	private static final String LD_LS_1_AFTER_CAT_REQ = "12 09 0B 02 0E 00 00 19";

	private static final String LD_LS_2_AFTER_CAT_REQ = "12 09 0B 02 0E 00 00 1A";

	private static final String INJ_REQ = "12 05 2B 05";

	/**
	 * This template has no placeholder, so every entry added through ld with address 0 sends this
	 * same request and is told apart only by offset.
	 */
	private static final CommandTemplate LIVE_READ_TMPL_1 = new CommandTemplate("12 05 0B 03");

	private static final CommandTemplate LIVE_READ_TMPL_2 = new CommandTemplate("12 05 2B 81");

	private static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate("12 06 43 {B1} {B0}");

	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("12 06 22 {A0} {B0}");
	
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("00");

	/**
	 * Declared before the static block so it exists when ld fills it; static initialisers run in
	 * textual order. A repeated request key overwrites the earlier entry.
	 */
	private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
	static {
		// Positions here are absolute byte offsets into the reply, with no base offset added; Rpm
		// is a 16-bit value at bytes 3–4.
		ld(LiveDataRequest.Rpm, analog(NumberType.UINT_16, 3, 1, 0));
		ld(LiveDataRequest.VehicleSpeed, analog(NumberType.UINT_8, 5, 1, 0));

		ld(LiveDataRequest.AirMassKgh, analog(NumberType.UINT_16, 10, 1 / 4.0, 0));

		ld(LiveDataRequest.AirMassActual, analog(NumberType.UINT_16, 34, 0.212, 0));
		ld(LiveDataRequest.AirIntakeTemperature, analog(NumberType.UINT_8, 12, 0.75, -48));
		ld(LiveDataRequest.CoolantTemperature, analog(NumberType.UINT_8, 13, 0.75, -48));
		ld(LiveDataRequest.OilTemperature, analog(NumberType.UINT_8, 14, 0.796, -48));
		ld(LiveDataRequest.CoolerOutletTemperature, analog(NumberType.UINT_8, 15, 0.75, -48));

		ld(LiveDataRequest.BatteryVoltage, analog(NumberType.UINT_8, 43, 0.10156, 0));
		ld(LiveDataRequest.AtmosphericPressure, analog(NumberType.UINT_16, 41, 0.08292, 0));

		ld(LiveDataRequest.AccelerationPedalPos, analog(NumberType.UINT_16, 6, 0.0018311, 0));
		ld(LiveDataRequest.ThrottleBodyPosition, analog(NumberType.UINT_16, 8, 0.0018311, 0));

		ld(LiveDataRequest.IgnitionAngleCyl1, analog(NumberType.UINT_8, 16, -3 / 8.0, 72));
		ld(LiveDataRequest.InjectionQuantityMs, analog(NumberType.UINT_16, 17, -0.0053333, -0.0));

		ld(LiveDataRequest.LambdaIntegrator1, analog(NumberType.UINT_16, 26, 0.0015259, -50));
		ld(LiveDataRequest.LambdaIntegrator2, analog(NumberType.UINT_16, 28, 0.0015259, -50));

		// Each lambda voltage needs its own request, so reading all four costs four exchanges.
		// Every reply holds a 16-bit value at byte 3, scaled the same way.
		ld(LiveDataRequest.LambdaVoltage1, LD_LS_1_BEFORE_CAT_REQ, new AnalogValueSpec(NumberType.UINT_16, 3, 0.004882887006942855, 0));
		ld(LiveDataRequest.LambdaVoltage2, LD_LS_2_BEFORE_CAT_REQ, new AnalogValueSpec(NumberType.UINT_16, 3, 0.004882887006942855, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat1, LD_LS_1_AFTER_CAT_REQ, new AnalogValueSpec(NumberType.UINT_16, 3, 0.004882887006942855, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat2, LD_LS_2_AFTER_CAT_REQ, new AnalogValueSpec(NumberType.UINT_16, 3, 0.004882887006942855, 0));

		// The four mixture adaptations share one reply: bank 1 additive at 4, bank 1
		// multiplicative at 6, bank 2 additive at 8 and bank 2 multiplicative at 10.
		ld(LiveDataRequest.MixtureAdditiveAdaptionMsBank1, LD_MIXTURE_ADAPT_REQ, new AnalogValueSpec(NumberType.UINT_16, 4, 0.004, -131.072));
		ld(LiveDataRequest.MixtureAdditiveAdaptionMsBank2, LD_MIXTURE_ADAPT_REQ, new AnalogValueSpec(NumberType.UINT_16, 8, 0.004, -131.072));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, LD_MIXTURE_ADAPT_REQ, new AnalogValueSpec(NumberType.UINT_16, 6, 0.001526, -50));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, LD_MIXTURE_ADAPT_REQ, new AnalogValueSpec(NumberType.UINT_16, 10, 0.001526, -50));

		// Positions do not follow cylinder order (1 at 4, 2 at 12, 3 at 8, 4 at 14, 5 at 6, 6 at
		// 10). This class does not override processLiveData, so these values are scaled only by
		// their specification.
		ld(LiveDataRequest.Cylinder1Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 4, 0.0012207403790398877, 0));
		ld(LiveDataRequest.Cylinder2Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 12, 0.0012207403790398877, 0));
		ld(LiveDataRequest.Cylinder3Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 8, 0.0012207403790398877, 0));
		ld(LiveDataRequest.Cylinder4Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 14, 0.0012207403790398877, 0));
		ld(LiveDataRequest.Cylinder5Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 6, 0.0012207403790398877, 0));
		ld(LiveDataRequest.Cylinder6Adj, INJ_REQ, new AnalogValueSpec(NumberType.UINT_16, 10, 0.0012207403790398877, 0));
	}

	/**
	 * Each adaptation ID is a distinct single bit and all fit in 16 bits, as does the 0xFFFF
	 * passed with the reset parameter.
	 */
	public static int ADAPT_ID_SMOOTH_RUNNING = 0x8000;

	public static int ADAPT_ID_AIR_MASS = 0x1000;

	public static int ADAPT_ID_THROTTLE = 0x800;

	public static int ADAPT_ID_LAMBDA_SENSORS = 0x400;

	public static int ADAPT_ID_KNOCKING_COMBUSTION = 0x100;

	public static int ADAPT_ID_IDLE_SPEED = 0x200;

	public static int ADAPT_ID_LEARNED_VARIANTS = 0x01;

	/**
	 * One raw byte scaled by 100/255, so 255 reads as 100 percent. Its address 0x8E fills the fan
	 * job's command template.
	 */
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x8E, NumberType.UINT_8, 6, 100 / 255.0, 0);

	/**
	 * An instance field that pairs each adaptation ID with its description for the reset
	 * parameter. It must stay declared above SF_ENGINE_ADAPT_RESET because instance initialisers
	 * run in textual order and that builder reads it.
	 */
	private final LiveDataSpecification ADAPT_RESET_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0,
			new ChoiceDataFormatter.Builder()
					.add(ADAPT_ID_SMOOTH_RUNNING, EngineAdaptation.ADAPT_SMOOTH_RUNNING.getDescription())
					.add(ADAPT_ID_AIR_MASS, EngineAdaptation.ADAPT_AIR_MASS_SENSOR.getDescription())
					.add(ADAPT_ID_THROTTLE, EngineAdaptation.ADAPT_THROTTLE.getDescription())
					.add(ADAPT_ID_LAMBDA_SENSORS, EngineAdaptation.ADAPT_LAMBDA_SENSORS.getDescription())
					.add(ADAPT_ID_IDLE_SPEED, EngineAdaptation.ADAPT_IDLE_SPEED.getDescription())
					.add(ADAPT_ID_KNOCKING_COMBUSTION, EngineAdaptation.ADAPT_KNOCKING_COMBUSTION.getDescription())
					.add(ADAPT_ID_LEARNED_VARIANTS, EngineAdaptation.ADAPT_LEARNED_VARIANTS.getDescription())
					.build());

	/**
	 * Fixes the address at 0 for entries read through LIVE_READ_TMPL_1.
	 */
	private static final LiveDataSpecification analog(NumberType nt, int offset, double multiplier, double subtrahend) {
		return new AnalogValueSpec(0, nt, offset, multiplier, subtrahend);
	}

	private static final void ld(LiveDataRequest rq, LiveDataSpecification lds) {
		CD_CMDS.put(rq, new LiveDataCommand(rq, LIVE_READ_TMPL_1.format(lds.getAddr()), lds));
	}

	private static final void ld2(LiveDataRequest rq, LiveDataSpecification lds) {
		CD_CMDS.put(rq, new LiveDataCommand(rq, LIVE_READ_TMPL_2.format(lds.getAddr()), lds));
	}

	/**
	 * Registers a request that uses its own fixed command instead of the shared template.
	 */
	private static final void ld(LiveDataRequest rq, String command, LiveDataSpecification lds) {
		CD_CMDS.put(rq, new LiveDataCommand(rq, command, lds));
	}

	/**
	 * Built by a field initialiser with address 0 for the template; the chosen adaptation ID
	 * supplies the parameter, and the job requires a response of at least 3 bytes.
	 */
	final JobRequest SF_ENGINE_ADAPT_RESET = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_RESET_TMPL, 0)
			.addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ADAPT_RESET_SPEC, 0, 0xFFFF, 0))
			.minResponseLength(3).build();

	private final JobRequest SF_ENGINE_FAN_CTRL;

	public MS430DS0(CarAdapter adapter) {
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
		// Field initialisers have already run after super returns, so SF_ENGINE_ADAPT_RESET is set
		// by the time it is registered.
		registerServiceFunction(SF_ENGINE_ADAPT_RESET);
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
	public boolean hasDpf() {
		// hasDpf and hasNox both report false for this ECU.
		return false;
	}

	@Override
	public boolean hasNox() {
		return false;
	}
}
