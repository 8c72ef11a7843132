/*
 * Immutable description of one adaptation input: its request type, value spec, allowed range,
 * default and an optional fixed value.
 */
package pl.pw.edek.interf;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.livedata.LiveDataSpecification;

/**
 * Lombok generates getters, a six-argument constructor and a builder whose toBuilder copies every
 * field.
 */
@Builder(toBuilder = true)
@AllArgsConstructor
@Getter
public class JobParameter {
	private final Ecu.AdaptationRequest type;
	private final LiveDataSpecification specification;
	private final double minValue;
	private final double maxValue;
	private final double defValue;
	private final Double predefinedValue;
	
    /**
     * Five-argument form for parameters without a fixed value; predefinedValue stays null, so
     * isPredefined returns false.
     */
    public JobParameter(Ecu.AdaptationRequest type, LiveDataSpecification specification, double minValue, double maxValue,
			double defValue) {
		super();
		this.type = type;
		this.specification = specification;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.defValue = defValue;
		this.predefinedValue = null;
	}
    
    public boolean isPredefined() {
    	return predefinedValue != null;
    }

}
