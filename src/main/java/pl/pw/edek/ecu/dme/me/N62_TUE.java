/*
 * Adds the ESeriesCbsHandler and ESeriesPmHandler interfaces to ME9N62. It answers the six power
 * management calls by forwarding each one to a private ESeriesPmHandler instance and keeps the
 * inherited live data and service functions.
 */
package pl.pw.edek.ecu.dme.me;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.ecu.pm.PowerManagementField1Data;
import pl.pw.edek.interf.ecu.pm.PowerManagementField2Data;

public class N62_TUE extends ME9N62 implements ESeriesCbsHandler, ESeriesPmHandler {

	/**
	 * The anonymous class body is empty, so every forwarded call runs the ESeriesPmHandler default
	 * method.
	 */
	private final ESeriesPmHandler pmHandlerDelegate = new ESeriesPmHandler() {
	};

	public N62_TUE(CarAdapter com) {
		super(com);
	}

	@Override
	public boolean isPowerManagementField1Supported() {
		return pmHandlerDelegate.isPowerManagementField1Supported();
	}

	@Override
	public boolean isPowerManagementField2Supported() {
		return pmHandlerDelegate.isPowerManagementField2Supported();
	}

	@Override
	public byte[] getPmField1Request() {
		return pmHandlerDelegate.getPmField1Request();
	}

	@Override
	public byte[] getPmField2Request() {
		return pmHandlerDelegate.getPmField2Request();
	}

	@Override
	public PowerManagementField1Data parseField1Response(byte[] payload) {
		return pmHandlerDelegate.parseField1Response(payload);
	}

	@Override
	public PowerManagementField2Data parseField2Response(byte[] payload) {
		return pmHandlerDelegate.parseField2Response(payload);
	}
}
