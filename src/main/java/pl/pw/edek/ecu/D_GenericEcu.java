/*
 * A unit whose type and display name are chosen by the caller rather than fixed by the class. It
 * always uses an ESeriesErrorMemoryHandler.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.ESeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuType;

public class D_GenericEcu extends BasicEcu {

	private final String name;


    /**
     * Unlike the fixed-type units, this one takes the EcuType as an argument, so one class can
     * stand for many types.
     */
    public D_GenericEcu(CarAdapter adapter, EcuType type, String name) {
		super(adapter, type, new ESeriesErrorMemoryHandler());
		this.name = name;
    }


    /**
     * Returns the name given at construction, not one derived from the type.
     */
    @Override
	public String getName() {
		return name;
	}
}
