/*
 * Adds the ESeriesDscCbs3Handler interface to DSC_60 and passes the adapter straight to its
 * constructor.
 */
package pl.pw.edek.ecu.dsc;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.cbs.ESeriesDscCbs3Handler;

public class DXC8_P extends DSC_60 implements ESeriesDscCbs3Handler {

	public DXC8_P(final CarAdapter carAdapter) {
		super(carAdapter);
	}
	
}
