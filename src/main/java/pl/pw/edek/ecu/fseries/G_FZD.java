/*
 * Represents the G_FZD unit by passing the adapter, EcuType.G_FZD and a new
 * FSeriesErrorMemoryHandler to BasicEcu.
 */
package pl.pw.edek.ecu.fseries;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;

public class G_FZD extends BasicEcu {

    public G_FZD(CarAdapter adapter) {
        super(adapter, EcuType.G_FZD, new FSeriesErrorMemoryHandler());
    }
}
