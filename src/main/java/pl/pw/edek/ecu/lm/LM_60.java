/*
 * Sets up a lamp-module ECU whose one added service function resets a lamp circuit picked by
 * number. A command template with one {B0} placeholder, a choice spec that names each circuit
 * number, and a parametrized job request joining the two are built as fields. The constructor
 * registers that request with D_LM once the superclass exists. The request's single parameter,
 * LampCircuitNumber, carries the circuit number that the spec describes.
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

public class LM_60 extends D_LM {
	/**
	 * Static, so one template serves every instance; {B0} is its only variable part.
	 */
	private static final CommandTemplate CIRCUIT_RESTET_TMPL = new CommandTemplate("84 70 F1 30 13 07 {B0}");
	
	/**
	 * Maps a one-byte circuit number to a lamp name; keys run 0 to 31, then jump to 132, 133, 147
	 * and 148, so 133, for example, shows as the right outer parking light. Being an instance
	 * field, it has to stay above SF_SHORT_CIRCUIT_RESET: instance initializers run top to bottom,
	 * and declaring it later would leave it null when the request is built.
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
			.add(12,  StringConstants.TURN_SIGNAL_LEFT_FRONT_2.getName())
			.add(13,  StringConstants.TURN_SIGNAL_RIGHT_FRONT_2.getName())
			.add(14,  StringConstants.BRAKE_LIGHT_LEFT.getName())
			.add(15,  StringConstants.BRAKE_LIGHT_RIGHT.getName())
			
			.add(16,  StringConstants.BRAKE_LIGHT_CENTER.getName())
			.add(17,  StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_1_OR_DRL.getName())
			.add(18,  StringConstants.TAILLIGHT_BRAKE_LIGHT_RIGHT_1_OR_DRL.getName())
			.add(19,  StringConstants.TAILLIGHT_BRAKE_LIGHT_LEFT_2.getName())
			.add(20,  StringConstants.TAILLIGHT_BRAKE_LIGHT_RIGHT_2.getName())
			.add(21,  StringConstants.LICENCE_PLATE_LIGHTING_LEFT.getName())
			.add(22,  StringConstants.LICENCE_PLATE_LIGHTING_RIGHT.getName())
			.add(23,  StringConstants.FOG_LIGHT_LEFT_REAR.getName())
			.add(24,  StringConstants.FOG_LIGHT_RIGHT_REAR.getName())
			.add(25,  StringConstants.REVERSE_LIGHT_LEFT.getName())
			.add(26,  StringConstants.REVERSE_LIGHT_RIGHT.getName())
			.add(27, StringConstants.AUX_TURN_SIGNAL_LEFT.getName())
			.add(28, StringConstants.AUX_TURN_SIGNAL_RIGHT.getName())
			.add(29, StringConstants.SIDE_MARKER_FRONT.getName())
			.add(30,  StringConstants.REVERSE_GEAR.getName())
			.add(31,  StringConstants.SIDE_MARKER_REAR.getName())
			
			.add(132,  StringConstants.PARKING_LIGHT_LEFT_OUTER.getName())
			.add(133,  StringConstants.PARKING_LIGHT_RIGHT_OUTER.getName())
			.add(147,  StringConstants.PARKING_LIGHT_LEFT_INNER.getName())
			.add(148,  StringConstants.PARKING_LIGHT_RIGHT_INNER.getName())
			.build()
			);
	
	/**
	 * Built during instance initialization, so it is complete before the constructor body
	 * registers it. The 0.0 and 148.0 arguments equal the smallest and largest keys of the lamp
	 * table and have to be kept in step when keys are added.
	 */
	final JobRequest SF_SHORT_CIRCUIT_RESET = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_SHORT_CIRCUIT_RESET, 
			CIRCUIT_RESTET_TMPL, 0).addParam(
					new JobParameter(Ecu.AdaptationRequest.LampCircuitNumber, 
							LAMP_CIRCUIT_NUMBER_SPEC, 
							0.0, 148.0, 0)
					).build();
	
	public LM_60(CarAdapter myCarAdapter) {
		super(myCarAdapter);
		// Can only follow super(...), and by then the field initializers have run, so the request
		// passed here is non-null.
		registerServiceFunction(SF_SHORT_CIRCUIT_RESET);
	}
}
