/*
 * Extends the plain job result with two live data readings that are attached through setters after
 * the result is built. Both stay null until a caller sets them.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * NOx status consists of two live data responses, both are handled here
 */
public class NoxStatusJobResult extends JobResult {

	private LiveDataResponse catalystStatus;

	private LiveDataResponse desulphurizationStatus;

	/**
	 * Neither constructor takes the live data readings, so the caller must set both before reading
	 * them.
	 */
	public NoxStatusJobResult(JobStatus jobStatus, ResponseStatus responseStatus) {
		super(jobStatus, responseStatus);
	}

	public NoxStatusJobResult(JobStatus jobStatus, ResponseStatus responseStatus, byte[] request, byte[] response) {
		super(jobStatus, responseStatus, request, response);
	}

	public LiveDataResponse getDesulphurizationStatus() {
		return desulphurizationStatus;
	}

	public void setDesulphurizationStatus(LiveDataResponse desulphurizationStatus) {
		this.desulphurizationStatus = desulphurizationStatus;
	}

	public LiveDataResponse getCatalystStatus() {
		return catalystStatus;
	}

	public void setCatalystStatus(LiveDataResponse catalystStatus) {
		this.catalystStatus = catalystStatus;
	}

	@Override
	public String toString() {
		// Prints only the two live data readings, not the inherited statuses or bytes.
		return "NoxStatusJobResult{" +
				"desulphurizationStatus=" + desulphurizationStatus +
				", catalystStatus=" + catalystStatus +
				'}';
	}
}
