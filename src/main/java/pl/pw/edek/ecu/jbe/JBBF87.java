/*
 * Builds and registers three jobs from command templates: opening the tailgate, opening the
 * tailgate window, and running the auxiliary water pump on a timer. Each job pairs its command
 * with a clean-up command that sends the same address with the value reset to zero. The two input
 * jobs ask for clean-up 100 ms after the command.
 */
package pl.pw.edek.ecu.jbe;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_ZGM;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class JBBF87 extends D_ZGM {

	private static final CommandTemplate DIGI_IN_CTRL_TMPL = new CommandTemplate("85 00 F1 30 01 07 {A0} {B0}");
	private static final CommandTemplate DIG_OUT_CTRL_TMPL = new CommandTemplate("85 00 F1 30 02 07 {A0} {B0}");
	private static final CommandTemplate COMP_CTRL_TIMER_TMPL = new CommandTemplate("84 00 F1 3B {A0} {B0} {B1}");

	// Digital inputs
	private final int INPUT_ADDR_TAILGATE = 0;
	/**
	 * Formatted into the input-control template together with 0x01 to set the input, and 0x00 to
	 * release it.
	 */
	private final int INPUT_ADDR_TAILGATE_WINDOW = 1;

	// Sequence: set the input, release it again after 100 ms
	private final JobRequest SF_TAILGATE_WINDOW_OPEN = new JobRequest.Builder(
			Ecu.JobRequestType.SF_JBE_OPEN_TAILGATE_WINDOW, DIGI_IN_CTRL_TMPL.format(INPUT_ADDR_TAILGATE_WINDOW, 0x01))
					.cleanUpCmd(DIGI_IN_CTRL_TMPL.format(INPUT_ADDR_TAILGATE_WINDOW, 0x00))
					.setCleanUpAfterMs(100).build();
	private final JobRequest SF_TAILGATE_OPEN = new JobRequest.Builder(Ecu.JobRequestType.SF_JBE_OPEN_TAILGATE,
			DIGI_IN_CTRL_TMPL.format(INPUT_ADDR_TAILGATE, 0x01))
					.cleanUpCmd(DIGI_IN_CTRL_TMPL.format(INPUT_ADDR_TAILGATE, 0x00))
					.setCleanUpAfterMs(100).build();

	// Digital outputs
	private final int OUTPUT_ADDR_AUX_WATER_PUMP = 0x18;
	private final JobRequest SF_AUX_WATER_PUMP_ACTIVATE_TMP = new JobRequest.Builder(
			Ecu.JobRequestType.SF_JBE_AUX_WATER_PUMP_ACTIVATE, DIG_OUT_CTRL_TMPL.format(OUTPUT_ADDR_AUX_WATER_PUMP, 0x01))
					.cleanUpCmd(DIG_OUT_CTRL_TMPL.format(OUTPUT_ADDR_AUX_WATER_PUMP, 0x00)).build();

	// Comp actuator
	private final int ADDR_AUX_WATER_PUMP_TIMER = 0x77;
	/**
	 * Formatted into the activation command; the clean-up command sends 0 in its place.
	 */
	private final int AUX_WATER_PUMP_CTRL_TIME_MS = 30000;

	/**
	 * No clean-up delay is set here, so when the clean-up runs is left to JobRequest.
	 */
	private final JobRequest SF_AUX_WATER_PUMP_ACTIVATE_TIMER = new JobRequest.Builder(
			Ecu.JobRequestType.SF_JBE_AUX_WATER_PUMP_ACTIVATE,
			COMP_CTRL_TIMER_TMPL.format(ADDR_AUX_WATER_PUMP_TIMER, AUX_WATER_PUMP_CTRL_TIME_MS))
					.cleanUpCmd(COMP_CTRL_TIMER_TMPL.format(ADDR_AUX_WATER_PUMP_TIMER, 0)).build();

	public JBBF87(CarAdapter carAdapter) {
		super(carAdapter);
		// Field initializers have already run after the super call, so these jobs are built.
		registerServiceFunction(SF_TAILGATE_OPEN);
		registerServiceFunction(SF_TAILGATE_WINDOW_OPEN);
		registerServiceFunction(SF_AUX_WATER_PUMP_ACTIVATE_TIMER);
	}
}
