/*
 * Receives live data for one parameter at a time, either as a response or as a failure message.
 */
package pl.pw.btool.comm;

import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public interface LiveDataListener {

	/**
	 * Shared instance that ignores every call, for callers with nothing to report to.
	 */
	LiveDataListener NOP_LISTENER = new LiveDataListener() {
		@Override
		public void onSuccess(EcuDataParameter parameter, LiveDataResponse response) {
		}

		@Override
		public void onFailure(EcuDataParameter parameter, String message) {
		}
	};

	void onSuccess(EcuDataParameter parameter, LiveDataResponse result);

	void onFailure(EcuDataParameter parameter, String message);
}
