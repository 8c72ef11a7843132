/*
 * Gives the parking brake ECU two service functions. The first sets installation mode from a 0/1
 * parameter, and that value is shown through an activation/deactivation choice formatter. The
 * second retracts by sending one fixed routine command. Both are built as instance fields after
 * super(adapter) returns, then registered in the constructor.
 */
package pl.pw.edek.ecu.emf;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EMF;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class EMF_70 extends D_EMF {

	/**
	 * Protected so subclasses can build their own parameterized jobs on the same header.
	 */
	protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("83 2A F1 31 {A0} {B0}");
	private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("82 2A F1 31 {A0}");
	
	private final static int INSTALLATION_MODE_ADDR = 0x21;
	
	/**
	 * UINT_8 value at 0x21; only the two listed choice values get a description.
	 */
	private final LiveDataSpecification INSTALLATION_MODE_STATUS_SPEC = new ChoiceValueSpec(
			INSTALLATION_MODE_ADDR, NumberType.UINT_8, 0, 1.0, 0.0,
			new ChoiceDataFormatter.Builder()
					.add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
					.add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
					.build());
	
	/**
	 * Parameter range 0.0 to 1.0 with default 0.0, so a caller picks one of the two formatter
	 * choices.
	 */
	private final JobRequest SF_INSTALLATION_MODE_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EMF_INSTALLATION_MODE_SET,
			COMP_CTRL_TMPL, INSTALLATION_MODE_STATUS_SPEC.getAddr())
			.addParam(new JobParameter(Ecu.AdaptationRequest.ParkingBrakeInstallationMode, INSTALLATION_MODE_STATUS_SPEC,
					0.0, 1.0, 0.0))
			.build();
	
	/**
	 * Takes no parameter; the routine byte 0x20 is fixed when the instance is built.
	 */
	private final JobRequest SF_RETRACT = new JobRequest.Builder(Ecu.JobRequestType.SF_EMF_RETRACT)
			.addCmd(START_ROUTINE_TMPL.format(0x20))
			.build();
	
	public EMF_70(CarAdapter adapter) {
		super(adapter);
		
		registerServiceFunction(SF_INSTALLATION_MODE_SET);
		registerServiceFunction(SF_RETRACT);
	}
}
