/*
 * Receives the outcome of a job: its result, or a failure message.
 */
package pl.pw.btool.comm;

import pl.pw.edek.interf.JobResult;

public interface JobExecutionListener {

	void onSuccess(JobResult result);

	void onFailure(String message);
}
