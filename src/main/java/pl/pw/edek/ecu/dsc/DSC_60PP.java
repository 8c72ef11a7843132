/*
 * Inherits the live-data table, job requests and their registration from DSC_60, unchanged.
 */
package pl.pw.edek.ecu.dsc;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.cbs.ESeriesDscCbs3Handler;

public class DSC_60PP extends DSC_60 implements ESeriesDscCbs3Handler {

    public DSC_60PP(CarAdapter carAdapter) {
        super(carAdapter);
    }
}
