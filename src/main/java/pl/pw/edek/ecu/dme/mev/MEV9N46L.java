/*
 * Same engine unit as MEV9N46, with the ESeriesCbsHandler interface added.
 */
package pl.pw.edek.ecu.dme.mev;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;

public class MEV9N46L extends MEV9N46 implements ESeriesCbsHandler {
	
	public MEV9N46L(CarAdapter adapter) {
		super(adapter);
	}

}
