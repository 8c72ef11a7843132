/*
 * Holds the outcome of one job sent to a control unit: a job-level status, the status reported for
 * the ECU reply, an optional text result and the raw request and response bytes. Callers read it
 * through the getters, and only the job status can be changed after construction.
 */
package pl.pw.edek.interf;

import pl.pw.edek.HexString;

public class JobResult {

	private JobStatus jobStatus;

	private ResponseStatus responseStatus;

	/**
	 * Optional text result; only the five-argument constructor sets it, so the other constructors
	 * leave it null.
	 */
	private String result;
	
	private byte[] request;
	
	private byte[] response;

	public JobResult(JobStatus jobStatus, ResponseStatus responseStatus) {
		this.jobStatus = jobStatus;
		this.responseStatus = responseStatus;
	}

	/**
	 * The arrays are stored by reference, and the getters hand back the same arrays.
	 */
	public JobResult(JobStatus jobStatus, ResponseStatus responseStatus, byte[] request, byte[] response) {
		this.jobStatus = jobStatus;
		this.responseStatus = responseStatus;
		this.request = request;
		this.response = response;
	}

	public JobResult(JobStatus jobStatus, ResponseStatus responseStatus, String result, byte[] request, byte[] response) {
		this(jobStatus, responseStatus, request, response);
		this.result = result;
	}

	/**
	 * Looks only at the job status, so a result with an ECU error response status still counts as
	 * a success when its job status is OK.
	 */
	public boolean isSuccess() {
		return jobStatus == JobStatus.OK;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public String getResult() {
		return result;
	}

	public byte[] getResponse() {
		return response;
	}

	public byte[] getRequest() {
		return request;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	@Override
	public String toString() {
		// Request and response bytes are rendered through HexString.toNiceString rather than
		// printed as array references.
		return "JobResult{" +
				"jobStatus=" + jobStatus +
				", responseStatus=" + responseStatus +
				", result=" + result +
				", request='" + HexString.toNiceString(request) + '\'' +
				", response='" + HexString.toNiceString(response) + '\'' +
				'}';
	}
}
