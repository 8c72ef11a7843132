/*
 * N62_TUE with only a constructor; its ESeriesCbsHandler clause repeats an inherited one.
 */
package pl.pw.edek.ecu.dme.me;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;

public class N62_TUE2 extends N62_TUE implements ESeriesCbsHandler {
	public N62_TUE2(CarAdapter com) {
		super(com);
	}
}
