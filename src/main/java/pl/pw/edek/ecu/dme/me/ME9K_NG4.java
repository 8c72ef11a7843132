/*
 * Describes an engine control unit through a static map from live-data parameters to raw request
 * strings and decoding specs, plus two service functions registered on each instance. The static
 * block fills the map through ld and also fills ADAPTATIONS_1, which the engine-adaptation reset
 * uses as its choice list. The pump control job sends a component-control command and sets an end
 * command for the same component as its cleanup. Injector adjustment reads asked for in parallel
 * are served by the series path.
 */
package pl.pw.edek.ecu.dme.me;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N42PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class ME9K_NG4 extends MotorEcu implements N42PetrolEngine {

	protected static final String LD_REQ_224000 = "83 12 F1 22 40 00";
	protected static final String LD_REQ_224003 = "83 12 F1 22 40 03";
	protected static final String LD_REQ_224004 = "83 12 F1 22 40 04";
	protected static final String LD_REQ_224005 = "83 12 F1 22 40 05";
	protected static final String LD_REQ_22400D = "83 12 F1 22 40 0D";
	protected static final String LD_REQ_22400E = "83 12 F1 22 40 0E";
	protected static final String LD_REQ_224010 = "83 12 F1 22 40 10";
	protected static final String LD_REQ_304501 = "83 12 F1 30 45 01";
	protected static final String LD_REQ_304801 = "83 12 F1 30 48 01";

	/**
	 * Lambda voltages and the four cylinder adjustments share this request's response.
	 */
	private static final String INJ_REQ = LD_REQ_224003;

	private static final int OFST = -1;

	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	/**
	 * Entries keep the request string as given, with no template formatting; a repeated parameter
	 * overwrites the earlier entry.
	 */
	private static void ld(LiveDataRequest p, String req, LiveDataSpecification s) {
		CD_CMDS.put(p, new LiveDataCommand(p, req, s));
	}

	/**
	 * Every value in ADAPTATIONS_1 and the 0x800000 bound given to its parameter fit in the three
	 * byte placeholders; for example 0xC0000 splits into 0C 00 00.
	 */
	private static final CommandTemplate ADAPT_1_REST_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");

	/**
	 * Both templates are given PRE_SUPPLY_PUMP_SPEC's address below, so the start and end commands
	 * target the same component.
	 */
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("84 12 F1 30 {A0} 07 {B0}");
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

	/**
	 * Built before the static block runs, which works because analog only constructs a spec.
	 * Factor 100/255 (about 0.392) goes with a UINT_8 at offset 6 and 198 as the result group.
	 */
	private static final LiveDataSpecification PRE_SUPPLY_PUMP_SPEC = analog(198, NumberType.UINT_8, 6, 100d / 255d, 0d);

	public static Map<EngineAdaptation, Integer> ADAPTATIONS_1;

	/**
	 * Must stay an instance field: as a static initializer it would run before the static block
	 * and read ADAPTATIONS_1 while still null. Built at construction, it sees the filled map.
	 */
	private final LiveDataSpecification ENGINE_ADAPT_1_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1, 0,
			toChoice(ADAPTATIONS_1));

	/**
	 * Instance initializers like this run after super(ca) returns and before the constructor body,
	 * so both jobs exist when they are registered.
	 */
	private final JobRequest SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1,
			ADAPT_1_REST_TMPL, 0)
	                                                     .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_1_SPEC, 0, 0x800000, 0))
	                                                     .build();

	private final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
			COMP_CTRL_TMPL, PRE_SUPPLY_PUMP_SPEC.getAddr())
	                                                       .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
			                                                           PRE_SUPPLY_PUMP_SPEC, 10, 100, 100))
	                                                       .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_PUMP_SPEC.getAddr()))
	                                                       .setCleanUpAfterMs(60000)
	                                                       .build();

	/**
	 * Overload with an explicit result group; only the pump spec uses it.
	 */
	private static LiveDataSpecification analog(int inResGroup, NumberType type, int offset, double factor, double b) {
		return new AnalogValueSpec(inResGroup, type, offset, factor, b);
	}

	/**
	 * Leaves the result group to AnalogValueSpec's own constructor; every live-data entry here
	 * uses this form.
	 */
	private static LiveDataSpecification analog(NumberType type, int offset, double factor, double b) {
		return new AnalogValueSpec(type, offset, factor, b);
	}

	static {
		ld(LiveDataRequest.BatteryVoltage, LD_REQ_224000, analog(NumberType.UINT_8, 28, 0.095, 0));
		ld(LiveDataRequest.CoolantTemperature, LD_REQ_224000, analog(NumberType.UINT_8, 21, 0.75, -48));
		ld(LiveDataRequest.CoolerOutletTemperature, LD_REQ_224000, analog(NumberType.UINT_8, 31, 0.75, -48));
		ld(LiveDataRequest.Rpm, LD_REQ_224000, analog(NumberType.UINT_16, 13, 0.25, 0));
		ld(LiveDataRequest.AirIntakeTemperature, LD_REQ_224000, analog(NumberType.UINT_8, 20, 0.75, -48));
		ld(LiveDataRequest.AirAmbientTemperature, LD_REQ_22400E, analog(NumberType.UINT_8, 16, 0.75, -48));
		ld(LiveDataRequest.AirMassKgh, LD_REQ_224000, analog(NumberType.UINT_16, 24, 0.1, 0));
		ld(LiveDataRequest.VehicleSpeed, LD_REQ_224000, analog(NumberType.UINT_8, 12, 1.25, 0));
		ld(LiveDataRequest.Lambda1, LD_REQ_224004, analog(NumberType.UINT_16, 20, 0.00024414, 0));
		ld(LiveDataRequest.Lambda2, LD_REQ_224004, analog(NumberType.UINT_16, 22, 0.00024414, 0));
		ld(LiveDataRequest.AccelerationPedalPos, LD_REQ_22400D, analog(NumberType.UINT_16, 22, 0.0015259, 0));
		ld(LiveDataRequest.AccelerationPedalVoltage, LD_REQ_224000, analog(NumberType.UINT_16, 29, 0.0048828, 0));
		ld(LiveDataRequest.ThrottleBodyPosition, LD_REQ_224000, analog(NumberType.UINT_8, 23, 0.39216, 0));
		ld(LiveDataRequest.LambdaVoltage1, INJ_REQ, analog(NumberType.UINT_16, 23, 0.0048818, 0));
		ld(LiveDataRequest.LambdaVoltage2, INJ_REQ, analog(NumberType.UINT_16, 25, 0.0048818, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat1, LD_REQ_304801, analog(NumberType.UINT_16, 4, 0.0048818, 0));
		ld(LiveDataRequest.LambdaVoltageAfterCat2, LD_REQ_304501, analog(NumberType.UINT_16, 4, 0.0048818, 0));
		ld(LiveDataRequest.IgnitionAngleCyl1, LD_REQ_22400D, analog(NumberType.SINT_8, 24, 0.75, -0.0));
		ld(LiveDataRequest.CamshaftActuatorIntake, LD_REQ_224005, analog(NumberType.UINT_16, 19, 0.1, 0));
		ld(LiveDataRequest.CamshaftActuatorExhaust, LD_REQ_224005, analog(NumberType.UINT_16, 15, 0.1, 0));
		ld(LiveDataRequest.VvlEccentricShaftAngleBank1, LD_REQ_224010, analog(NumberType.UINT_16, 25, 0.1, 0));
		ld(LiveDataRequest.VvlEccentricShaftAngleExpectedBank1, LD_REQ_224010, analog(NumberType.UINT_16, 29, 0.1, 0));
		// Unlike the bank-wide entries, the four cylinder adjustments sit in consecutive two-byte
		// slots 6, 8, 10, 12, in cylinder order.
		ld(LiveDataRequest.Cylinder1Adj, LD_REQ_224003, analog(NumberType.SINT_16, 6, 0.0027756, 0));
		ld(LiveDataRequest.Cylinder2Adj, LD_REQ_224003, analog(NumberType.SINT_16, 8, 0.0027756, 0));
		ld(LiveDataRequest.Cylinder3Adj, LD_REQ_224003, analog(NumberType.SINT_16, 10, 0.0027756, 0));
		ld(LiveDataRequest.Cylinder4Adj, LD_REQ_224003, analog(NumberType.SINT_16, 12, 0.0027756, 0));

		ADAPTATIONS_1 = new HashMap<>();
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_IDLE_SPEED, 0x10000);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LAMBDA_SENSORS, 0xC0000);
	}

	public ME9K_NG4(CarAdapter ca) {
		super(ca);
		registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(List<EcuDataParameter> names)
			throws IOException, EcuException {
		// Delegates to the series path, so the requested injector values are read one after
		// another.
		return injectorsAdjustmentsInSeries(names);
	}

}
