/*
 * Builds one service function that sets the pre-supply fuel pump duty cycle, and registers it for
 * this ECU and the classes that extend it. The job joins the control template, a spec read at
 * address 0x06 and a caller parameter limited to 0–100 percent with a default of 50. It also
 * carries a clean-up command that runs after a fixed delay. Because the job is an instance field,
 * it is built after super(adapter) returns and before the constructor registers it.
 */
package pl.pw.edek.ecu.ekp;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EKP;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class EKP_60 extends D_EKP {

	private final static CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("84 17 F1 30 {A0} 04 {B0}");
	/**
	 * Clean-up form of the control template: same header, but only the component byte, with no
	 * value field.
	 */
	private final static CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("82 17 F1 30 {A0}");
	
	private final static double PUMP_DUTY_CYCLE_PERCENT_MAX = 100.0;
	private final static double PUMP_DUTY_CYCLE_PERCENT_DEFAULT = 50.0;
	private final static double PUMP_DUTY_CYCLE_PERCENT_MIN = 0.0;
	
	/**
	 * Also drives the clean-up delay: 1000 × 60 gives 60000 ms.
	 */
	private final static int SENSOR_TIME_MAX_SEC = 60;
	// pump control is released after this time
	private final static long PUMP_ONTIME_DEFAULT_MS = 1000L * SENSOR_TIME_MAX_SEC;
	
	private final static int PRE_SUPPLY_FUEL_PUMP_CTRL_PERCENT = 0x06;
	/**
	 * Same constant as the clean-up below, so the job and its release target the same component.
	 */
	private final static LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(
			PRE_SUPPLY_FUEL_PUMP_CTRL_PERCENT, NumberType.SINT_16, 6, 1.0, 0.0);
	
	final JobRequest SF_FUEL_PUMP_ACTIVATE_PWM = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
			COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC,
					PUMP_DUTY_CYCLE_PERCENT_MIN, PUMP_DUTY_CYCLE_PERCENT_MAX, PUMP_DUTY_CYCLE_PERCENT_DEFAULT))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_CTRL_PERCENT))
			.setCleanUpAfterMs(PUMP_ONTIME_DEFAULT_MS)
			.build();
	
	public EKP_60(CarAdapter adapter) {
		super(adapter);
		
		// Subclasses get this registration through super(adapter).
		registerServiceFunction(SF_FUEL_PUMP_ACTIVATE_PWM);
	}
}
