/*
 * A job result that carries one LiveDataResponse per EcuDataParameter. The map starts as null:
 * addLiveData creates a HashMap on first use, and setLiveData replaces the map itself, so later
 * adds write into the caller's map.
 */
package pl.pw.edek.interf.livedata;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuDataParameter;

public class CompositeLiveDataResponse extends JobResult {

    private Map<EcuDataParameter, LiveDataResponse> liveData;

    public CompositeLiveDataResponse(JobStatus status, ResponseStatus responseStatus) {
        super(status, responseStatus);
    }

    /**
     * Null until setLiveData or addLiveData has been called.
     */
    public Map<EcuDataParameter, LiveDataResponse> getLiveData() {
        return liveData;
    }

    public CompositeLiveDataResponse setLiveData(Map<EcuDataParameter, LiveDataResponse> liveData) {
        this.liveData = liveData;
        return this;
    }

    public void addLiveData(EcuDataParameter id, LiveDataResponse response) {
        if (liveData == null) {
            liveData = new HashMap<>();
        }
        // Adding the same parameter again replaces the earlier response.
        liveData.put(id, response);
    }

    @Override
    public String toString() {
        return "CompositeLiveDataResponse{" +
                "liveData=" + liveData +
                '}';
    }
}
