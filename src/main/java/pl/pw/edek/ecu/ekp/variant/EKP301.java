/*
 * Registers a single pre-supply pump job for this F-series ECU. It sends fixed PWM mode, duty and
 * duration values, and its clean-up hands control back to the ECU.
 */
package pl.pw.edek.ecu.ekp.variant;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_EKP;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class EKP301 extends G_EKP {

	private final static CommandTemplate COMP_CTRL_TIMER_TMPL = new CommandTemplate("86 17 F1 2E 40 {A0} {B0} {C1} {C0}");
	private final static CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 17 F1 2E 40 {A0} 00 00");
	
	/**
	 * Instance constants, not static; they are assigned before the job field below that formats
	 * them, because initializers run in declaration order.
	 */
	private final int MODE_PWM = 0x47;
	private final int MODE_RETURN_CTRL_TO_ECU = 0x40;
	private final int VALUE_PCT = 80;
	private final int TIME_S = 60;
	
	/**
	 * No caller parameter: 80 and 60 are formatted in once per instance.
	 */
	private final JobRequest SF_FUEL_PUMP_ACTIVATE_PWM_TIMER = new JobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
			COMP_CTRL_TIMER_TMPL.format(MODE_PWM, VALUE_PCT, TIME_S))
			.cleanUpCmd(COMP_CTRL_TMPL.format(MODE_RETURN_CTRL_TO_ECU))
			.build();
	
	public EKP301(CarAdapter adapter) {
		super(adapter);
		
		registerServiceFunction(SF_FUEL_PUMP_ACTIVATE_PWM_TIMER);
	}
}
