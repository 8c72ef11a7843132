/*
 * Builds a lamp-module ECU with one registered service function that resets a lamp circuit chosen
 * by number, in the same shape as LM_60 but with its own command template and circuit table. The
 * template, the choice spec naming each circuit, and the parametrized request are fields built in
 * declaration order. The constructor registers the request once D_LM is constructed. The same
 * number can name a different lamp here than in LM_60, so the two tables cannot be swapped.
 */
package pl.pw.edek.ecu.lm;

import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_LM;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class LM_AHL_2 extends D_LM {
	/**
	 * Differs from LM_60's template only in the fifth byte (1F instead of 13); {B0} is again the
	 * only variable part.
	 */
	private static final CommandTemplate CIRCUIT_RESTET_TMPL = new CommandTemplate("84 70 F1 30 1F 07 {B0}");
	
	/**
	 * Keys run 0 to 33, then 132, 133, 146, 147, 154, 155, 196 and 197. Here 147 is the right
	 * inner parking light, where LM_60 uses it for the left inner one, and 12 is a side marker
	 * rather than a second front turn signal. The field has to remain above SF_SHORT_CIRCUIT_RESET
	 * because instance fields initialize top to bottom.
	 */
	private final LiveDataSpecification LAMP_CIRCUIT_NUMBER_SPEC = new ChoiceValueSpec(
			NumberType.UINT_8,
			0, 1.0, 0, 			
			new ChoiceDataFormatter.Builder()
			.add(0,  StringConstants.HIGH_BEAM_LEFT_OR_CORNERING.getName())
			.add(1,  StringConstants.HIGH_BEAM_RIGHT_OR_CORNERING.getName())
			.add(2,  StringConstants.LOW_BEAM_LEFT.getName())
			.add(3,  StringConstants.LOW_BEAM_RIGHT.getName())
			.add(4,  StringConstants.PARKING_LIGHT_LEFT.getName())
			.add(5,  StringConstants.PARKING_LIGHT_RIGHT.getName())
			.add(6,  StringConstants.FOG_LIGHT_LEFT_FRONT.getName())
			.add(7,  StringConstants.FOG_LIGHT_RIGHT_FRONT.getName())
			.add(8,  StringConstants.TURN_SIGNAL_LEFT_FRONT.getName())
			.add(9,  StringConstants.TURN_SIGNAL_RIGHT_FRONT.getName())
			.add(10,  StringConstants.TURN_SIGNAL_LEFT_REAR.getName())
			.add(11,  StringConstants.TURN_SIGNAL_RIGHT_REAR.getName())
			.add(12,  StringConstants.SIDE_MARKER.getName())
			.add(13, StringConstants.BRAKE_LIGHT_LEFT.getName())

			.add(14, StringConstants.BRAKE_LIGHT_RIGHT.getName())
			.add(15,  StringConstants.BRAKE_LIGHT_CENTER.getName())
			.add(16,  StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_1_OR_DRL.getName())
			.add(17,  StringConstants.TAILLIGHT_BRAKE_LIGHT_RIGHT_1_OR_DRL.getName())
			.add(18,  StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_2.getName())
			.add(19,  StringConstants.TAILLIGHT_BRAKE_LIGHT_RIGHT_2.getName())
			.add(20,  StringConstants.LICENCE_PLATE_LIGHTING_LEFT.getName())
			.add(21,  StringConstants.LICENCE_PLATE_LIGHTING_RIGHT.getName())
			.add(22,  StringConstants.FOG_LIGHT_LEFT_REAR.getName())
			.add(23,  StringConstants.FOG_LIGHT_RIGHT_REAR.getName())
			.add(24,  StringConstants.REVERSE_LIGHT_LEFT.getName())
			.add(25,  StringConstants.REVERSE_LIGHT_RIGHT.getName())
			.add(26, StringConstants.TURN_SIGNAL_LEFT_FRONT_2.getName())
			.add(27, StringConstants.TURN_SIGNAL_RIGHT_FRONT_2.getName())
			.add(28, StringConstants.DRL_OR_SIDE_MARKER_LEFT.getName())
			.add(29, StringConstants.DRL_OR_SIDE_MARKER_RIGHT.getName())
			.add(30, StringConstants.CLAMP_58G.getName())
			.add(31, StringConstants.BI_XENON_FLAP.getName())
			.add(32, StringConstants.FLC_LED.getName())
			.add(33, StringConstants.WARNING_BUTTON.getName())
			
			.add(132,  StringConstants.PARKING_LIGHT_LEFT_OUTER.getName())
			.add(133,  StringConstants.PARKING_LIGHT_RIGHT_OUTER.getName())
			.add(146,  StringConstants.PARKING_LIGHT_LEFT_INNER.getName())
			.add(147,  StringConstants.PARKING_LIGHT_RIGHT_INNER.getName())
			.add(154, StringConstants.BRAKE_LIGHT_LEFT_2.getName())
			.add(155, StringConstants.BRAKE_LIGHT_RIGHT_2.getName())
			.add(196, StringConstants.AUX_TURN_SIGNAL_LEFT_2.getName())
			.add(197, StringConstants.AUX_TURN_SIGNAL_RIGHT_2.getName())
			.build()
			);
	
	/**
	 * The 0.0 and 197.0 arguments equal the smallest and largest keys in the table (197 is the
	 * right auxiliary turn signal) and have to track the table if keys change.
	 */
	final JobRequest SF_SHORT_CIRCUIT_RESET = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_SHORT_CIRCUIT_RESET, 
			CIRCUIT_RESTET_TMPL, 0).addParam(
					new JobParameter(Ecu.AdaptationRequest.LampCircuitNumber, 
							LAMP_CIRCUIT_NUMBER_SPEC, 
							0.0, 197.0, 0)
					).build();
	
	public LM_AHL_2(CarAdapter myCarAdapter) {
		super(myCarAdapter);
		// Runs after the field initializers, so the request registered here is fully built.
		registerServiceFunction(SF_SHORT_CIRCUIT_RESET);
	}
}
