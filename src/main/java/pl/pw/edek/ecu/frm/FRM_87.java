/*
 * Defines a front-light module variant with a single service function that resets a short circuit
 * on one lamp circuit chosen by number. The choice table maps circuit numbers to lamp names, and
 * the job request combines it with one command template. The constructor registers that request
 * after the D_KBM constructor returns, and the request must be declared after the spec it reads.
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

public class FRM_87 extends D_KBM {
	/**
	 * The only placeholder is {B0}, and the request below declares one parameter to go with it.
	 */
	private static final CommandTemplate CIRCUIT_RESTET_TMPL = new CommandTemplate("84 72 F1 30 18 07 {B0}");
	
	/**
	 * Covers circuit numbers 0 to 34. Unlike the FRM_70 table, slots 12 and 32 to 34 carry
	 * UNASSIGNED names and slot 13 the warning button, so the two tables cannot be swapped between
	 * classes.
	 */
	private final LiveDataSpecification LAMP_CIRCUIT_NUMBER_SPEC = new ChoiceValueSpec(NumberType.UINT_8, 0, 1, 0,
			new ChoiceDataFormatter.Builder()
				.add(0, StringConstants.HIGH_BEAM_LEFT_OR_CORNERING.getName())
				.add(1, StringConstants.HIGH_BEAM_RIGHT_OR_CORNERING.getName())
				.add(2, StringConstants.LOW_BEAM_LEFT.getName())
				.add(3, StringConstants.LOW_BEAM_RIGHT.getName())
				.add(4, StringConstants.PARKING_LIGHT_LEFT.getName())
				.add(5, StringConstants.PARKING_LIGHT_RIGHT.getName())
				.add(6, StringConstants.FOG_LIGHT_LEFT_FRONT.getName())
				.add(7, StringConstants.FOG_LIGHT_RIGHT_FRONT.getName())
				.add(8, StringConstants.TURN_SIGNAL_LEFT_FRONT.getName())
				.add(9, StringConstants.TURN_SIGNAL_RIGHT_FRONT.getName())
				.add(10, StringConstants.TURN_SIGNAL_LEFT_REAR.getName())
				.add(11, StringConstants.TURN_SIGNAL_RIGHT_REAR.getName())
				.add(12, StringConstants.UNASSIGNED_1.getName())
				.add(13, StringConstants.WARNING_BUTTON.getName())
				.add(14, StringConstants.BRAKE_LIGHT_LEFT.getName())
				.add(15, StringConstants.BRAKE_LIGHT_RIGHT.getName())
				.add(16, StringConstants.BRAKE_LIGHT_CENTER.getName())
				.add(17, StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_1_OR_DRL.getName())
				.add(18, StringConstants.TAILLIGHT_BRAKE_LIGHT_RIGHT_1_OR_DRL.getName())
				.add(19, StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_2.getName())
				.add(20, StringConstants.TAILLIGHT_BRAKE_LIGHT_RIGHT_2.getName())
				.add(21, StringConstants.LICENCE_PLATE_LIGHTING.getName())
				.add(22, StringConstants.INTERIOR_LIGHTING.getName())
				.add(23, StringConstants.FOG_LIGHT_LEFT_REAR.getName())
				.add(24, StringConstants.FOG_LIGHT_RIGHT_REAR.getName())
				.add(25, StringConstants.REVERSE_LIGHT_LEFT.getName())
				.add(26, StringConstants.REVERSE_LIGHT_RIGHT.getName())
				.add(27, StringConstants.BRAKE_FORCE_DISPLAY_LEFT.getName())
				.add(28, StringConstants.BRAKE_FORCE_DISPLAY_RIGHT.getName())
				.add(29, StringConstants.CLAMP_58G.getName())
				.add(30, StringConstants.LED_DRIVING_LIGHTS_CONTROL.getName())
				.add(31, StringConstants.LED_FRONT_FIELD_ILLUMINATION.getName())
				.add(32, StringConstants.UNASSIGNED_2.getName())
				.add(33, StringConstants.UNASSIGNED_3.getName())
				.add(34, StringConstants.UNASSIGNED_4.getName())
				.build()
			);
	
	/**
	 * Declared after LAMP_CIRCUIT_NUMBER_SPEC because instance initializers run top to bottom and
	 * may not forward-reference that field by its simple name.
	 */
	final JobRequest SF_SHORT_CIRCUIT_RESET = 
			new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SHORT_CIRCUIT_RESET, CIRCUIT_RESTET_TMPL, 0)
			.addParam(new JobParameter(Ecu.AdaptationRequest.LampCircuitNumber, LAMP_CIRCUIT_NUMBER_SPEC, 0, 63, 0))
			.build();

	public FRM_87(CarAdapter carAdapter) {
		super(carAdapter);
        // Field initializers run as soon as super returns, so the request is already built when it
        // is registered here.
        registerServiceFunction(SF_SHORT_CIRCUIT_RESET);
	}

}
