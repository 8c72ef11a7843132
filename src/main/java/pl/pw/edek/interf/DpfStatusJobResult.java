/*
 * Job result that carries, besides the base JobResult state, one live-data reading set after
 * construction.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * A result of reading a status of Diesel Particle Filter.
 */
public class DpfStatusJobResult extends JobResult {

  /**
   * Stays null until setLastRegMileage is called, since neither constructor sets it.
   */
  private LiveDataResponse lastRegMileage;

  public DpfStatusJobResult(JobStatus status, ResponseStatus responseStatus) {
    super(status, responseStatus);
  }

  public DpfStatusJobResult(JobStatus status, ResponseStatus responseStatus, byte[] requestBytes, byte[] responseBytes) {
    super(status, responseStatus, requestBytes, responseBytes);
  }

  public LiveDataResponse getLastRegMileage() {
    return this.lastRegMileage;
  }

  public void setLastRegMileage(LiveDataResponse lastRegMileage) {
    this.lastRegMileage = lastRegMileage;
  }

  /**
   * Prints only lastRegMileage, not the status or bytes held by JobResult.
   */
  @Override
  public String toString() {
    return "DPFStatusJobResult{" + "lastRegMileage=" + this.lastRegMileage + '}';
  }
}
