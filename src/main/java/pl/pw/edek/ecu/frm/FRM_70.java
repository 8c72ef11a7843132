/*
 * Defines a front-light module variant whose only added abilities are two short-circuit reset
 * service functions, each taking one lamp circuit number. A shared choice table turns that number
 * into a lamp name. Each job request pairs the number with one of two command templates. The
 * constructor registers both requests with the inherited registry once the D_KBM constructor has
 * run. Field order matters, since each request reads the spec while it is being built.
 */
package pl.pw.edek.ecu.frm;

import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_KBM;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class FRM_70 extends D_KBM {
	/**
	 * The two templates differ only in their sixth byte, 08 here and 07 in the next one. {B0} is
	 * the only placeholder in each, and each request below declares exactly one parameter.
	 */
	private static final CommandTemplate CIRCUIT_RESET_TMPL = new CommandTemplate("84 72 F1 30 1F 08 {B0}");
	private static final CommandTemplate CIRCUIT_RESTET_2_TMPL = new CommandTemplate("84 72 F1 30 1F 07 {B0}");
	
	/**
	 * Maps each circuit number from 0 to 37 to a display name taken from StringConstants, typed as
	 * an unsigned 8-bit number. This single instance is shared by both requests below, so editing
	 * a label changes what both of them show.
	 */
	private final LiveDataSpecification LAMP_CIRCUIT_NUMBER_SPEC = new ChoiceValueSpec(NumberType.UINT_8, 0, 1, 0,
			new ChoiceDataFormatter.Builder()
				.add(0, StringConstants.HIGH_BEAM_LEFT_OR_CORNERING.getName())
				.add(1, StringConstants.HIGH_BEAM_RIGHT_OR_CORNERING.getName())
				.add(2, StringConstants.LOW_BEAM_LEFT.getName())
				.add(3, StringConstants.LOW_BEAM_RIGHT.getName())
				.add(4, StringConstants.PARKING_LIGHT_LEFT.getName())
				.add(5, StringConstants.PARKING_LIGHT_RIGHT.getName())
				.add(6, StringConstants.FOG_LIGHT_LEFT_FRONT_OR_BRAKE_LEFT.getName())
				.add(7, StringConstants.FOG_LIGHT_RIGHT_FRONT_OR_BRAKE_RIGHT.getName())
				.add(8, StringConstants.TURN_SIGNAL_LEFT_FRONT.getName())
				.add(9, StringConstants.TURN_SIGNAL_RIGHT_FRONT.getName())
				.add(10, StringConstants.TURN_SIGNAL_LEFT_REAR.getName())
				.add(11, StringConstants.TURN_SIGNAL_RIGHT_REAR.getName())
				.add(12, StringConstants.COLOUR_SWITCH_ORANGE_OR_AUX_TURN_SIGNAL_LEFT.getName())
				.add(13, StringConstants.COLOUR_SWITCH_BLUE_OR_AUX_TURN_SIGNAL_RIGHT.getName())
				.add(14, StringConstants.BRAKE_LIGHT_LEFT_OR_DRL.getName())
				.add(15, StringConstants.BRAKE_LIGHT_RIGHT_OR_DRL.getName())
				.add(16, StringConstants.BRAKE_LIGHT_CENTER.getName())
				.add(17, StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_1.getName())
				.add(18, StringConstants.TAILLIGHT_BRAKE_LIGHT_RIGHT_1.getName())
				.add(19, StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_2_OR_MARKER_FL_RR.getName())
				.add(20, StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_2_OR_MARKER_FL_RR.getName())
				.add(21, StringConstants.LICENCE_PLATE_LIGHTING.getName())
				.add(22, StringConstants.INTERIOR_LIGHTING.getName())
				.add(23, StringConstants.FOG_LIGHT_LEFT_REAR.getName())
				.add(24, StringConstants.FOG_LIGHT_RIGHT_REAR.getName())
				.add(25, StringConstants.REVERSE_LIGHT_LEFT.getName())
				.add(26, StringConstants.REVERSE_LIGHT_RIGHT.getName())
				.add(27, StringConstants.BRAKE_FORCE_DISPLAY_LEFT.getName())
				.add(28, StringConstants.BRAKE_FORCE_DISPLAY_RIGHT.getName())
				.add(29, StringConstants.DRL_LEFT.getName())
				.add(30, StringConstants.DRL_RIGHT.getName())
				.add(31, StringConstants.CLAMP_58G.getName())
				.add(32, StringConstants.BI_XENON_FLAP.getName())
				.add(33, StringConstants.SMC.getName())
				.add(34, StringConstants.AUX_TURN_SIGNAL_LEFT.getName())
				.add(35, StringConstants.AUX_TURN_SIGNAL_RIGHT.getName())
				.add(36, StringConstants.FOOTWELL_LIGHT.getName())
				.add(37, StringConstants.COLOUR_SWITCH_GREEN_OR_CONTROL_UNIT_LIGHTING.getName())
				.build()
			);
	
	/**
	 * Must stay below LAMP_CIRCUIT_NUMBER_SPEC, because instance initializers run in textual order
	 * and a forward reference to that field by its simple name here would not compile.
	 */
	final JobRequest SF_SHORT_CIRCUIT_RESET = 
			new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SHORT_CIRCUIT_RESET, CIRCUIT_RESET_TMPL, 0)
			.addParam(new JobParameter(Ecu.AdaptationRequest.LampCircuitNumber, LAMP_CIRCUIT_NUMBER_SPEC, 0, 63, 0))
			.build();
	
	/**
	 * Uses the same parameter definition as the first request. Only the request type and the
	 * template differ, so the two are told apart by request type and by the sixth command byte.
	 */
	final JobRequest SF_SHORT_CIRCUIT_RESET_2 = 
			new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SHORT_CIRCUIT_RESET_2, CIRCUIT_RESTET_2_TMPL, 0)
			.addParam(new JobParameter(Ecu.AdaptationRequest.LampCircuitNumber, LAMP_CIRCUIT_NUMBER_SPEC, 0, 63, 0))
			.build();

	public FRM_70(CarAdapter carAdapter) {
		super(carAdapter);
        // By this point super has returned and all field initializers have run, so neither request
        // is null when passed to the inherited registerServiceFunction.
        registerServiceFunction(SF_SHORT_CIRCUIT_RESET);
        registerServiceFunction(SF_SHORT_CIRCUIT_RESET_2);
	}

}
