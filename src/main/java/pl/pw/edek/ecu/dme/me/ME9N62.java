/*
 * Describes one motor ECU by building a static table that links each live-data parameter to a
 * request frame and a spec for reading its value from the response, and by registering four
 * service functions with the inherited MotorEcu machinery. The table is filled once, in the static
 * initializers, through ld and analog. getEcuLiveDataCommands hands that same map to every
 * instance. Requests for injector adjustments in parallel are routed to the inherited series path.
 */
package pl.pw.edek.ecu.dme.me;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N62PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.pm.ESeriesOldPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class ME9N62 extends MotorEcu implements N62PetrolEngine, ESeriesOldPmHandler {

	/**
	 * Bit masks for the adaptations, turned into choices by toChoice when each instance builds
	 * ENGINE_ADAPT_1_SPEC: 1 << 16 is 65536, 1 << 17 is 131072 and 1 << 11 is 2048, while 3 << 18
	 * is 786432 and sets bits 18 and 19 together.
	 */
	public static Map<EngineAdaptation, Integer> ADAPTATIONS_1;
	static {
		ADAPTATIONS_1 = new HashMap<EngineAdaptation, Integer>();
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_IDLE_SPEED, 1 << 16);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_KNOCKING_COMBUSTION, 1 << 17);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LAMBDA_CONTROL, 3 << 18);
		ADAPTATIONS_1.put(EngineAdaptation.ADAPT_VVT_MIN_VALVE_LIFT, 1 << 11);
	}

	/**
	 * Subtracted from some indexes below, so 26 - OFS means byte 23 and 9 - OFS means byte 6.
	 */
	private static final int OFS = 3;
	/**
	 * The first six frames differ only in their last byte, and several parameters share one frame,
	 * each reading its own index from the response.
	 */
	private static final String LD_REQ_00 = "83 12 F1 22 40 00";
	private static final String LD_REQ_04 = "83 12 F1 22 40 04";
	private static final String LD_REQ_0D = "83 12 F1 22 40 0D";
	private static final String LD_REQ_0E = "83 12 F1 22 40 0E";
	private static final String LD_REQ_11 = "83 12 F1 22 40 11";
	private static final String LD_REQ_INJ_03 = "83 12 F1 22 40 03";
	private static final String LIVE_DATA_REQ_LAM_VOL_1 = "83 12 F1 30 48 01";
	private static final String LIVE_DATA_REQ_LAM_VOL_2 = "83 12 F1 30 45 01";
	/**
	 * Filled only by the static block through ld; adding the same parameter again would replace
	 * its earlier entry.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
	private static final CommandTemplate ADAPT_1_REST_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("84 12 F1 30 {A0} 07 {B0}");
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");
	/**
	 * Factor 1/2.55 is about 0.392, so a raw byte of 255 times the factor gives 100, the top of
	 * the fan parameter range; getAddr of this spec fills the {A0} slot of both the start and end
	 * frames.
	 */
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(193,NumberType.UINT_8,6,1/2.55, 0.0);

	final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4,
			HexString.toBytes("85 12 F1 31 30 00 10 00"));

	final JobRequest SF_DME_CAS_SYNC = new JobRequest.Builder(Ecu.JobRequestType.SF_DME_CAS_SYNC, HexString.toBytes("83 12 F1 31 83 01"))
			.addCmd(HexString.toBytes("82 12 F1 21 06"))
			.build();
	/**
	 * Takes one requested percentage from 0.0 to 100.0 and lists coolant temperature as related
	 * data. Its end frame is set as clean-up after 20000 ms, that is 20 s.
	 */
	private final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL,
			COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 0.0, 100.0, 10.0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
			.addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
			.setCleanUpAfterMs(20000L)
			.cleanOmissionAllowed(true)
			.build();

	/**
	 * An instance field that reads the static ADAPTATIONS_1, which the static block above has
	 * filled before any instance exists.
	 */
	private final LiveDataSpecification ENGINE_ADAPT_1_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0, toChoice(ADAPTATIONS_1));

	/**
	 * The value may run from 0 to 8388608, which is 2^23 and above 985088, the sum of all four
	 * masks, so any combination of them fits.
	 */
	private final JobRequest SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_ADAPT_RESET_1,ADAPT_1_REST_TMPL, 0)
			.addParam(new JobParameter(AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_1_SPEC,  0.0, 8388608.0, 0))
			.build();

	/**
	 * Field initializers run after super(com) and before this body, so all four jobs are already
	 * built when they are registered.
	 */
	public ME9N62(CarAdapter com) {
		super(com);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		registerServiceFunction(SF_DME_CAS_SYNC);
		registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
	}

	private static void ld(LiveDataRequest request, String requestHex, LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request, requestHex, specification));
	}

	private static AnalogValueSpec analog(NumberType type, int index, double factor, double offset) {
		return new AnalogValueSpec(type, index, factor, offset);
	}

	static {
		// Within LD_REQ_00, the 16-bit values at 6, 13, 24 and 29 and the 8-bit ones at 12, 20 to
		// 23, 28 and 31 cover separate bytes.
		ld(LiveDataRequest.BatteryVoltage, LD_REQ_00,analog(NumberType.UINT_8, 28, 0.0942, 0.0));
		ld(LiveDataRequest.CoolantTemperature, LD_REQ_00,analog(NumberType.UINT_8, 21, 0.75, -48.0));
		ld(LiveDataRequest.CoolerOutletTemperature, LD_REQ_00,analog(NumberType.UINT_8, 31, 0.75, -48.0));
		ld(LiveDataRequest.ExhaustGasTempCat1, LD_REQ_11,analog(NumberType.UINT_8, 12, 5.0, -50));
		ld(LiveDataRequest.Rpm, LD_REQ_00,analog(NumberType.UINT_16, 13, 0.25, 0.0));
		ld(LiveDataRequest.AirIntakeTemperature, LD_REQ_00,analog(NumberType.UINT_8, 20, 0.75, -48.0));
		ld(LiveDataRequest.AirAmbientTemperature, LD_REQ_0E,analog(NumberType.UINT_8, 16, 0.75, -48.0));
		ld(LiveDataRequest.IgnitionAngleCyl1, LD_REQ_00,analog(NumberType.SINT_8, 22, 0.75, 0.0));
		ld(LiveDataRequest.AirMassKgh, LD_REQ_00,analog(NumberType.UINT_16, 24, 0.1, 0.0));
		ld(LiveDataRequest.AccelerationPedalVoltage, LD_REQ_00,analog(NumberType.UINT_16, 29, 0.0048828, 0.0));
		ld(LiveDataRequest.InjectionQuantityMs, LD_REQ_00,analog(NumberType.UINT_16, 6, 0.008, 0.0));
		ld(LiveDataRequest.VehicleSpeed, LD_REQ_00,analog(NumberType.UINT_8, 12, 1.25, 0.0));
		ld(LiveDataRequest.Lambda1, LD_REQ_04,analog(NumberType.UINT_16, 20, 0.00024, 0.0));
		ld(LiveDataRequest.Lambda2, LD_REQ_04,analog(NumberType.UINT_16, 22, 0.00024, 0.0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionBank1, LD_REQ_04,analog(NumberType.SINT_16, 6, 0.0468, 0.0));
		ld(LiveDataRequest.MixtureAdditiveAdaptionBank2, LD_REQ_04,analog(NumberType.SINT_16, 8, 0.0468, 0.0));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, LD_REQ_04,analog(NumberType.UINT_16, 10, 0.00003052, 0.0));
		ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, LD_REQ_04,analog(NumberType.UINT_16, 12, 0.00003052, 0.0));
		ld(LiveDataRequest.AccelerationPedalPos, LD_REQ_0D,analog(NumberType.UINT_16, 22, 0.0015259, 0.0));
		ld(LiveDataRequest.LambdaVoltage1, LIVE_DATA_REQ_LAM_VOL_1, analog(NumberType.UINT_16, 6, 0.00488, 0.0));
		ld(LiveDataRequest.LambdaVoltage2, LIVE_DATA_REQ_LAM_VOL_2, analog(NumberType.UINT_16, 6, 0.00488, 0.0));

		// 26 - 3 gives byte 23 of LD_REQ_00, and 23 - 3 gives byte 20 of LD_REQ_0D, just before
		// AccelerationPedalPos at 22.
		ld(LiveDataRequest.ThrottleBodyPosition, LD_REQ_00, analog(NumberType.UINT_8, 26 - OFS, 0.392156, 0.0));
		ld(LiveDataRequest.ThrottleBodyPositionExpected, LD_REQ_0D, analog(NumberType.UINT_16, 23 - OFS, 0.00152588, 0.0));

		// Indexes step by two from 9 - 3 = 6 to 23 - 3 = 20, the same ones N73_R0 uses for
		// cylinders 1 to 8.
		ld(LiveDataRequest.Cylinder1Adj, LD_REQ_INJ_03, analog(NumberType.SINT_16, 9 - OFS, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder2Adj, LD_REQ_INJ_03, analog(NumberType.SINT_16, 11 - OFS, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder3Adj, LD_REQ_INJ_03, analog(NumberType.SINT_16, 13 - OFS, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder4Adj, LD_REQ_INJ_03, analog(NumberType.SINT_16, 15 - OFS, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder5Adj, LD_REQ_INJ_03, analog(NumberType.SINT_16, 17 - OFS, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder6Adj, LD_REQ_INJ_03, analog(NumberType.SINT_16, 19 - OFS, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder7Adj, LD_REQ_INJ_03, analog(NumberType.SINT_16, 21 - OFS, 0.0027756, 0.0));
		ld(LiveDataRequest.Cylinder8Adj, LD_REQ_INJ_03, analog(NumberType.SINT_16, 23 - OFS, 0.0027756, 0.0));
	}

	/**
	 * Returns the static map itself; ME9N62_2, N62_TUE and N62_TUE2 don't override this, so they
	 * share it.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	/**
	 * Delegates to the inherited series method with the same list, so the result and any
	 * exceptions come from there.
	 */
	@Override
	protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(List<EcuDataParameter> params) throws IOException, EcuException {
		return injectorsAdjustmentsInSeries(params);
	}
}
