/*
 * Serves units that have no dedicated class: the caller chooses the EcuType and the display name,
 * while the error memory handler is always a new FSeriesErrorMemoryHandler.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_GenericEcu extends BasicEcu {

    private final String name;

    public G_GenericEcu(CarAdapter adapter, EcuType ecuType, String name) {
        super(adapter, ecuType, new FSeriesErrorMemoryHandler());
        this.name = name;
    }

    /**
     * Returns the constructor's name unchanged, with no null check, in place of the inherited
     * name.
     */
    @Override
    public String getName() {
        return this.name;
    }
}
