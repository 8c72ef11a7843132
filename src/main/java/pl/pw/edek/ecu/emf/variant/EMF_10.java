package pl.pw.edek.ecu.emf.variant;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.CommandTemplate;

/**
 * Keeps the inherited installation mode job and registers another retract job with a longer
 * routine frame and 0xA803.
 */
public class EMF_10 extends EMF_01 {

	private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("85 2A F1 31 01 {A1} {A0} 02");
	
	private byte[] DIAGNOSE_MODE_ECUEXTDIAG = HexString.toBytes("82 2A F1 10 03");
	
	/**
	 * Hides the private parent field; the constructor of EMF_01 has already registered its own
	 * retract before this one is registered under the same job type.
	 */
	private final JobRequest SF_RETRACT = new JobRequest.Builder(Ecu.JobRequestType.SF_EMF_RETRACT)
			.addCmd(DIAGNOSE_MODE_ECUEXTDIAG)
			.addCmd(START_ROUTINE_TMPL.format(0xA803))
			.build();
	
	public EMF_10(CarAdapter adapter) {
		super(adapter);
		
		registerServiceFunction(SF_RETRACT);
	}
}
