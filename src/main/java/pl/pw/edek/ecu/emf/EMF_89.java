/*
 * Exposes installation mode set, installation mode reset and retract as three parameterless jobs.
 * Each job holds one routine command and differs only in the byte formatted into it. Setting and
 * resetting are separate jobs here, not one job with a value parameter.
 */
package pl.pw.edek.ecu.emf;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EMF;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class EMF_89 extends D_EMF {

	private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("82 2A F1 31 {A0}");
	
	private final JobRequest SF_INSTALLATION_MODE_SET = new JobRequest.Builder(Ecu.JobRequestType.SF_EMF_INSTALLATION_MODE_SET)
			.addCmd(START_ROUTINE_TMPL.format(0x26))
			.build();
	
	private final JobRequest SF_INSTALLATION_MODE_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_EMF_INSTALLATION_MODE_RESET)
			.addCmd(START_ROUTINE_TMPL.format(0x27))
			.build();
	
	/**
	 * Package-private, unlike the two jobs above, so code in this package can reach it.
	 */
	final JobRequest SF_RETRACT = new JobRequest.Builder(Ecu.JobRequestType.SF_EMF_RETRACT)
			.addCmd(START_ROUTINE_TMPL.format(0x28))
			.build();
	
	public EMF_89(CarAdapter adapter) {
		super(adapter);
		
		registerServiceFunction(SF_INSTALLATION_MODE_SET);
		registerServiceFunction(SF_INSTALLATION_MODE_RESET);
		registerServiceFunction(SF_RETRACT);
	}
}
