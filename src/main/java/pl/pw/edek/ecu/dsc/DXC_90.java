/*
 * Reuses DXC_70 unchanged: same live-data map, registered jobs and ESeriesDscCbs4Handler
 * interface, adding only its own constructor.
 */
package pl.pw.edek.ecu.dsc;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.cbs.ESeriesDscCbs4Handler;

public class DXC_90 extends DXC_70 implements ESeriesDscCbs4Handler {

	public DXC_90(final CarAdapter carAdapter) {
		super(carAdapter);
	}

}
