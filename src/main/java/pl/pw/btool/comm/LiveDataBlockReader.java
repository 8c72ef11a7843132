/*
 * Reads a list of ECU data parameters and reports each value or failure to a listener. It tries
 * one block request for the whole list first and falls back to one request per parameter. Once a
 * block read throws, or the list holds an adaptation request, block mode stays off for the rest of
 * this reader's life.
 */
package pl.pw.btool.comm;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class LiveDataBlockReader {

	private boolean blockMode;

	public LiveDataBlockReader(boolean blockMode) {
		this.blockMode = blockMode;
	}

	public void readLiveData(Ecu ecu, List<EcuDataParameter> ecuDataParameters, LiveDataListener liveDataListener) {
		// An empty list or a missing ECU reads nothing and leaves the listener uncalled.
		if (ecuDataParameters.isEmpty() || ecu == null) {
			return;
		}
		if (blockMode && containAdaptationDataRequests(ecuDataParameters)) {
			blockMode = false;
		}
		if (blockMode) {
			try {
				readInParallel(ecu, ecuDataParameters, liveDataListener);
				return;
			} catch (Exception e) {
				// Listener calls already made before the failure are followed by a full serial
				// pass.
				blockMode = false;
			}
		}
		readInSeries(ecu, ecuDataParameters, liveDataListener);
	}

	private boolean containAdaptationDataRequests(List<EcuDataParameter> ecuDataParameters) {
		for (EcuDataParameter param : ecuDataParameters) {
			if (param instanceof Ecu.AdaptationRequest) {
				return true;
			}
		}
		return false;
	}

	private static void readInParallel(Ecu ecu, List<EcuDataParameter> ecuDataParameters,
			LiveDataListener liveDataListener) throws IOException, EcuException {
		Map<EcuDataParameter, LiveDataResponse> response = ecu.getLiveDataBlock(ecuDataParameters);
		for (Map.Entry<EcuDataParameter, LiveDataResponse> row : response.entrySet()) {
			liveDataListener.onSuccess(row.getKey(), row.getValue());
		}
	}

	/**
	 * Each parameter is read on its own, so a failure triggers onFailure for that parameter only
	 * and the loop moves on.
	 */
	private static void readInSeries(Ecu ecu, List<EcuDataParameter> ecuDataParameters,
			LiveDataListener liveDataListener) {
		for (EcuDataParameter param : ecuDataParameters) {
			try {
				liveDataListener.onSuccess(param, ecu.getLiveDataBlock(param));
			} catch (Exception e) {
				liveDataListener.onFailure(param, e.getMessage());
			}
		}
	}

}
