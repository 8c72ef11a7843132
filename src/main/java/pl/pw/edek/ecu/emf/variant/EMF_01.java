/*
 * Gives the F-series parking brake ECU an installation mode job and a retract job. The
 * installation mode job takes a 0/1 parameter through a choice spec at a two-byte address, and the
 * template has two address fields. The retract job holds two commands: a fixed session-change
 * frame added first, then a routine command formatted with 0xA801. EMF_10 extends this class and
 * inherits the installation mode job.
 */
package pl.pw.edek.ecu.emf.variant;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.ecu.fseries.G_EMF;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class EMF_01 extends G_EMF {

	/**
	 * Protected and static, so subclasses share it; two address placeholders fit the 16-bit
	 * address 0xD80F.
	 */
	protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("84 2A F1 2E {A1} {A0} {B0}");
	
	private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("84 2A F1 31 01 {A1} {A0}");
	
	/**
	 * Not final, and private, so EMF_10 declares its own copy instead of reading this one.
	 */
	private byte[] DIAGNOSE_MODE_ECUEXTDIAG = HexString.toBytes("82 2A F1 10 03");
	
	private final static int INSTALLATION_MODE_ADDR = 0xD80F;
	
	private final LiveDataSpecification INSTALLATION_MODE_STATUS_SPEC = new ChoiceValueSpec(
			INSTALLATION_MODE_ADDR, NumberType.UINT_8, 0, 1.0, 0.0,
			new ChoiceDataFormatter.Builder()
					.add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
					.add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
					.build());
	
	/**
	 * Same 0.0–1.0 range and 0.0 default as the EMF_70 version; only the address and template
	 * differ.
	 */
	private final JobRequest SF_INSTALLATION_MODE_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EMF_INSTALLATION_MODE_SET,
			COMP_CTRL_TMPL, INSTALLATION_MODE_STATUS_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ParkingBrakeInstallationMode, INSTALLATION_MODE_STATUS_SPEC,
					0.0, 1.0, 0.0))
			.build();
	
	/**
	 * Order of addCmd is the order the commands are stored in the job.
	 */
	private final JobRequest SF_RETRACT = new JobRequest.Builder(Ecu.JobRequestType.SF_EMF_RETRACT)
			.addCmd(DIAGNOSE_MODE_ECUEXTDIAG)
			.addCmd(START_ROUTINE_TMPL.format(0xA801))
			.build();
	
	public EMF_01(CarAdapter adapter) {
		super(adapter);
		
		registerServiceFunction(SF_INSTALLATION_MODE_SET);
		registerServiceFunction(SF_RETRACT);
	}
}
