/*
 * Defines a module variant with two service functions, opening the tailgate window and the
 * tailgate. Both send one shared command template filled with a different address and the value 1,
 * and the constructor registers both.
 */
package pl.pw.edek.ecu.frm;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_KBM;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class KBM_60 extends D_KBM {
	/**
	 * Unlike the FRM templates, this one also leaves {A0} open, and each request calls format with
	 * the address first and 1 second.
	 */
	private static final CommandTemplate DIGI_IN_CTRL_TMPL = new CommandTemplate("84 72 F1 30 {A0} 07 {B0}");
	private final int TAILGATE_WINDOW_OPEN_ADDR = 0x5B;
	private final int TAILGATE_SWITCH_ADDR = 0x16;

	private final JobRequest SF_TAILGATE_WINDOW_OPEN =
			new JobRequest.Builder(Ecu.JobRequestType.SF_JBE_OPEN_TAILGATE_WINDOW, DIGI_IN_CTRL_TMPL.format(TAILGATE_WINDOW_OPEN_ADDR, 1))
			.build();
	
	private final JobRequest SF_TAILGATE_OPEN =
			new JobRequest.Builder(Ecu.JobRequestType.SF_JBE_OPEN_TAILGATE, DIGI_IN_CTRL_TMPL.format(TAILGATE_SWITCH_ADDR, 1))
			.build();

	public KBM_60(CarAdapter carAdapter) {
		super(carAdapter);
        registerServiceFunction(SF_TAILGATE_WINDOW_OPEN);
        registerServiceFunction(SF_TAILGATE_OPEN);
	}
}
