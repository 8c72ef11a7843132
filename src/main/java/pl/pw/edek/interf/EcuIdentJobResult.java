/*
 * Job result naming the Ecu class found for a controller, with an optional identifier string.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.ecu.Ecu;

/**
 * A result of reading an ECU identifier.
 */
public class EcuIdentJobResult extends JobResult {
	
	private String ecuId;
	private Class<? extends Ecu> ecuClass;

	/**
	 * Shortcut for a successful result where only the class is known; info, request and response
	 * bytes and ecuId are all null.
	 */
	public static EcuIdentJobResult of(Class<? extends Ecu> ecuClass) { 
		return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, null, null,
				   ecuClass, null);
	}
	
	public EcuIdentJobResult(JobStatus status, ResponseStatus responseStatus, String info, byte[] requestBytes, byte[] responseBytes,
	    Class<? extends Ecu> ecuClass, String ecuId) {
		super(status, responseStatus, info, requestBytes, responseBytes);
		this.ecuClass = ecuClass;
		this.ecuId = ecuId;
	}

	public Class<? extends Ecu> getEcuClass() {
		return ecuClass;
	}

	public String getEcuId() {
		return ecuId;
	}

	/**
	 * Appends the class and id to the base class's text.
	 */
	@Override
	public String toString() {
		return "EcuIdentJobResult{" + super.toString() + " ecuClass=" + ecuClass + " ecuId="
		    + ecuId + "}";
	}
}
