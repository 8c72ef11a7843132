package pl.pw.edek.ecu.emf;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EMF;

/**
 * Adds no jobs of its own beyond what D_EMF provides.
 */
public class EMF_E65 extends D_EMF {

	public EMF_E65(CarAdapter adapter) {
		super(adapter);
	}
}
