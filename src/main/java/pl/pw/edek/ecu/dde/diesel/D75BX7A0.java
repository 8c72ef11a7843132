/*
 * Extends D70BX7A0 for an engine with five turbocharger actuators that can each be driven by a
 * component-control job, plus a pre-supply fuel pump control and a battery voltage live value.
 * Each actuator has an analog spec, a JobParameter built on it, and a job from
 * componentControlFunction. TRB_ACT_JOBS numbers these jobs 1 to 5, matching the choices in
 * TRB_CTRL_COMP. SF_TURBO_GENERIC_CTRL is the registered entry point: execute maps its first
 * parameter to one of the five jobs and forwards the second, and cleanUpJob for that type runs all
 * five clean-ups. The constructor copies the parent's live data minus one entry, adjusts the
 * service functions and registers each actuator's requested value as an adaptation read.
 */
package pl.pw.edek.ecu.dde.diesel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D75BX7A0 extends D70BX7A0 {

	/**
	 * The pump request is read and written at address 0x60D8 as a signed 16-bit value with
	 * coefficient 0.01.
	 */
	private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60D8, NumberType.SINT_16, 6, 0.01, 0.0);

	private static final LiveDataSpecification TRB_ACT_HP_CTRL_SPEC = new AnalogValueSpec(0x60B6, NumberType.SINT_16, 6, 0.01, 0.0);
	/**
	 * The same type and spec pair is registered in the constructor as an adaptation read, so the
	 * requested value can also be read back.
	 */
	private static final JobParameter TRB_ACT_HP_CTRL_PARAM = new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested,
			TRB_ACT_HP_CTRL_SPEC, 5.0, 95.0, 5.0);

	/**
	 * Coefficient 100/8192 is about 0.0122 per raw unit. The LP actuator and both bypass actuators
	 * use this scale, while the HP actuator and VNT use 0.01.
	 */
	private static final LiveDataSpecification TRB_ACT_LP_CTRL_SPEC = new AnalogValueSpec(0x60B7, NumberType.SINT_16, 6, 100.0 / 8192.0, 0.0);
	private static final JobParameter TRB_ACT_LP_CTRL_PARAM = new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorLowPressureRequested,
			TRB_ACT_LP_CTRL_SPEC, 5.0, 95.0, 5.0);

	private static final LiveDataSpecification TRB_VNT_HP_CTRL_SPEC = new AnalogValueSpec(0x600D, NumberType.SINT_16, 6, 0.01, 0.0);
	private static final JobParameter TRB_VNT_HP_CTRL_PARAM = new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorVntHighPressure,
			TRB_VNT_HP_CTRL_SPEC, 5.0, 95.0, 5.0);

	private static final LiveDataSpecification TRB_BYP_HP_CTRL_SPEC = new AnalogValueSpec(0x60DC, NumberType.SINT_16, 6, 100.0 / 8192.0, 0.0);
	private static final JobParameter TRB_BYP_HP_CTRL_PARAM = new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorCompressorBypassHighPressureRequested,
			TRB_BYP_HP_CTRL_SPEC, 5.0, 95.0, 5.0);

	private static final LiveDataSpecification TRB_BYP_LP_CTRL_SPEC = new AnalogValueSpec(0x600C, NumberType.SINT_16, 6, 100.0 / 8192.0, 0.0);
	private static final JobParameter TRB_BYP_LP_CTRL_PARAM = new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorCompressorBypassLowPressureRequested,
			TRB_BYP_LP_CTRL_SPEC, 5.0, 95.0, 5.0);

	/**
	 * Each job takes its address from its parameter's spec, so the five differ only in address and
	 * parameter. They share the type SF_COMP0NENT_CTRL and are reached through TRB_ACT_JOBS rather
	 * than by type.
	 */
	static final JobRequest _SF_TRB_ACT_HP_CTRL = componentControlFunction(Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_ACT_HP_CTRL_PARAM);
	static final JobRequest _SF_TRB_ACT_LP_CTRL = componentControlFunction(Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_ACT_LP_CTRL_PARAM);
	static final JobRequest _SF_TRB_BYP_HP_CTRL = componentControlFunction(Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_BYP_HP_CTRL_PARAM);
	static final JobRequest _SF_TRB_BYP_LP_CTRL = componentControlFunction(Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_BYP_LP_CTRL_PARAM);
	static final JobRequest _SF_TRB_VNT_HP_CTRL = componentControlFunction(Ecu.JobRequestType.SF_COMP0NENT_CTRL, TRB_VNT_HP_CTRL_PARAM);

	/**
	 * This spec belongs to the generic job's value parameter. When execute forwards the value, the
	 * selected actuator job applies it through that job's own parameter and spec.
	 */
	private static final LiveDataSpecification TRB_CTRL_VAL_SPEC = new AnalogValueSpec(0x0000, NumberType.SINT_16, 6, 1.0, 0.0);
	private static final JobParameter TRB_CTRL_VAL_PARAM = new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, TRB_CTRL_VAL_SPEC, 5.0, 95.0, 5.0);
	/**
	 * Keys 1 to 5 must match the ids in TRB_CTRL_COMP. execute looks a job up here by that id, and
	 * cleanUpJob walks every value.
	 */
	private static final Map<Integer, JobRequest> TRB_ACT_JOBS = new HashMap<>();
	static {
		TRB_ACT_JOBS.put(1, _SF_TRB_ACT_HP_CTRL);
		TRB_ACT_JOBS.put(2, _SF_TRB_ACT_LP_CTRL);
		TRB_ACT_JOBS.put(3, _SF_TRB_VNT_HP_CTRL);
		TRB_ACT_JOBS.put(4, _SF_TRB_BYP_HP_CTRL);
		TRB_ACT_JOBS.put(5, _SF_TRB_BYP_LP_CTRL);
	}
	/**
	 * Per-instance live-data map, returned by getEcuLiveDataCommands in place of the parent's.
	 */
	private final Map<EcuDataParameter, LiveDataCommand> liveDataCommands = new HashMap<>();
	/**
	 * The clean-up command ends control at the same address as the request. Its delay is 60000 ms,
	 * that is 60 s, against 20000 ms for the turbo jobs.
	 */
	JobRequest SF_PRE_SUPPLY_PUMP_CTRL = 
			new ParametrizedJobRequest.Builder(
					Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
			.addParam(new JobParameter(
					Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested,
					PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0.0, 250.0, 240.0))
			.addRelatedDataRequests(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
			.setCleanUpAfterMs(60000)
			.build();
	
	/**
	 * Maps ids 1 to 5 to actuator names in the same order as the TRB_ACT_JOBS keys, so a chosen
	 * name resolves to the matching job.
	 */
	private final LiveDataSpecification TRB_CTRL_COMP = new ChoiceValueSpec(NumberType.UINT_8, 0x00, 1.0, 0.0, 
			new ChoiceDataFormatter.Builder()
				.add(1, StringConstants.TURBO_CONTROL_ACTUATOR_HP.getName())
				.add(2, StringConstants.TURBO_CONTROL_ACTUATOR_LP.getName())
				.add(3, StringConstants.TURBO_CONTROL_VNT_HP.getName())
				.add(4, StringConstants.TURBO_CONTROL_COMPRESSOR_BYPASS_HP.getName())
				.add(5, StringConstants.TURBO_CONTROL_COMPRESSOR_BYPASS_LP.getName())
				.build());

	/**
	 * Built with address 0 and no clean-up command. This class's execute and cleanUpJob never send
	 * it for its type and route to the jobs in TRB_ACT_JOBS instead.
	 */
	final JobRequest SF_TURBO_GENERIC_CTRL = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, 0)
			.addParam(new JobParameter(Ecu.AdaptationRequest.ControlComponent, TRB_CTRL_COMP, 1.0, 5.0, 1.0))
			.addParam(TRB_CTRL_VAL_PARAM)
			.addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorRequested)
			.addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorLowPressureRequested)
			.addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorCompressorBypassHighPressureRequested)
			.addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorCompressorBypassLowPressureRequested)
			.addRelatedDataRequests(Ecu.AdaptationRequest.TurbochargerActuatorVntHighPressure)
			.setCleanUpAfterMs(20000)
			.build();
	

	public D75BX7A0(CarAdapter adapter) {
		super(adapter);
		// Copies the parent's commands, then drops CoolantTempBeforeEgrCooler so this ECU does not
		// offer it.
		liveDataCommands.putAll(super.getEcuLiveDataCommands());
		liveDataCommands.remove(MotorEcu.LiveDataRequest.CoolantTempBeforeEgrCooler);

		// Removes service functions inherited from the parent before this class registers its own.
		unregisterServiceFunction(Ecu.JobRequestType.SF_AIR_INLET_FLAP_ANALOG_CTRL);
		unregisterServiceFunction(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_FPC_CTRL);
		unregisterServiceFunction(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_FPC_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		
		// Each actuator's requested value becomes readable with the same spec its control job
		// writes through.
		registerAdaptationRequest(TRB_ACT_HP_CTRL_PARAM.getType(), TRB_ACT_HP_CTRL_PARAM.getSpecification());
		registerAdaptationRequest(TRB_ACT_LP_CTRL_PARAM.getType(), TRB_ACT_LP_CTRL_PARAM.getSpecification());
		registerAdaptationRequest(TRB_BYP_HP_CTRL_PARAM.getType(), TRB_BYP_HP_CTRL_PARAM.getSpecification());
		registerAdaptationRequest(TRB_BYP_LP_CTRL_PARAM.getType(), TRB_BYP_LP_CTRL_PARAM.getSpecification());
		registerAdaptationRequest(TRB_VNT_HP_CTRL_PARAM.getType(), TRB_VNT_HP_CTRL_PARAM.getSpecification());
		
		registerServiceFunction(SF_TURBO_GENERIC_CTRL);
		
		// Battery voltage is read at 0x428D as unsigned 16-bit with coefficient 0.00025 and bias
		// 6.0.
		registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltageIbs, analog(0x428D, NumberType.UINT_16, 0.00025, 6.0));
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return liveDataCommands;
	}

	@Override
	public JobResult execute(Ecu.JobRequestType type, double... params) throws IOException, EcuException {
		
		// params[0] selects the actuator job, params[1] is the requested value
		if (Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL == type) {
			// The cast truncates, so 2.7 becomes 2. For example, params {4, 50.0} sends
			// _SF_TRB_BYP_HP_CTRL with 50.0. An index outside 1 to 5 returns an ERROR result
			// without sending anything. params needs at least one element, and two when the index
			// is valid.
			int idx = (int) params[0];
			if (TRB_ACT_JOBS.containsKey(idx)) {
				return super.execute(TRB_ACT_JOBS.get(idx), params[1]);
			}
			return new JobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL);
		}
		
		return super.execute(type, params);
	}

	@Override
	public JobResult cleanUpJob(Ecu.JobRequestType type) throws IOException, EcuException {
		
		if (Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL == type) {
			// Starts as OK, and each failed clean-up replaces it, so the last failure in HashMap
			// iteration order is returned. All five clean-ups are attempted either way.
			JobResult res = new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK);
			for (JobRequest jr : TRB_ACT_JOBS.values()) {
				JobResult cleanUpResult = cleanUpJobSilently(jr);
				if (!cleanUpResult.isSuccess()) {
					res = cleanUpResult;
				}
			}
			return res;
		}

		return super.cleanUpJob(type);
	}
	
	/**
	 * Turns IOException and EcuException into an ERROR result so that one failing clean-up does
	 * not stop the loop in cleanUpJob. Other exceptions still propagate.
	 */
	public JobResult cleanUpJobSilently(JobRequest jobRequest) throws IOException, EcuException {
		try {
			return super.cleanUpJob(jobRequest);
		} catch (IOException|EcuException e) {
			return new JobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL);
		}
	}

	/**
	 * Address and clean-up command both come from the parameter's spec, and the clean-up delay is
	 * 20000 ms.
	 */
	private static JobRequest componentControlFunction(Ecu.JobRequestType t, JobParameter jobParameter) {
		return new ParametrizedJobRequest.Builder(
				t, COMP_CTRL_TMPL, jobParameter.getSpecification().getAddr())
			.addParam(jobParameter)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(jobParameter.getSpecification().getAddr()))
			.setCleanUpAfterMs(20000)
			.build();
	}

	private void registerLiveData(MotorEcu.LiveDataRequest request, LiveDataSpecification spec) {
		// The read command is formatted from LIVE_READ_TMPL using the spec's address and the byte
		// width of its raw type.
		liveDataCommands.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
	}	
}
