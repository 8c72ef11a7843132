/*
 * Runs one ECU job on a background thread in a loop that wakes every 100 ms. After execute is
 * called, the next cycle runs the job's before step (once per thread), then the job with the given
 * params, and marks a clean-up as due. The clean-up runs when finish is requested, when the thread
 * is paused, or when the job's clean-up delay has passed. Between jobs, each cycle reads the job's
 * related live data. The finish listener is called once the loop ends.
 */
package pl.pw.btool.comm;

import pl.pw.btool.AppContext;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;

public class SfCommThread extends Thread {

	private static final int INTERVAL = 100;

	private volatile boolean finish;
	private volatile boolean paused;
	private volatile boolean execute;
	/**
	 * Starts true so isCommFinished reports finished before run begins; run clears it and sets it
	 * again on exit.
	 */
	private volatile boolean finished = true;

	/**
	 * Set when a job runs and cleared once its clean-up is handled; the loop keeps running after
	 * finish until this is false.
	 */
	private volatile boolean cleanUpRequired;
	private JobRequest function;
	private Ecu ecu;
	private long execTimestamp;

	private LiveDataListener liveDataListener;

	private double[] params;
	private JobExecutionListener executionListener;
	private JobExecutionListener cleanUpListener;
	private JobExecutionListener finishListener;
	/**
	 * Never reset, so the before step runs only on the first execution in this thread, even after
	 * setFunction.
	 */
	private volatile boolean beforeJobDone;
	private final LiveDataBlockReader liveDataReader;
	/**
	 * Go to finished state without executing cleanUp function
	 */
	private volatile boolean skipSfCleanup;

	public SfCommThread(Builder builder) {
		this.liveDataListener = builder.liveDataListener != null ? builder.liveDataListener
				: LiveDataListener.NOP_LISTENER;
		this.executionListener = builder.getExecutionListener();
		this.cleanUpListener = builder.getCleanUpListener();
		this.finishListener = builder.getFinishListener();
		this.liveDataReader = new LiveDataBlockReader(builder.isBlockMode());
	}

	public void commPause() {
		paused = true;
	}

	public void commResume() {
		paused = false;
	}

	/**
	 * skipSfCleanup decides whether a pending clean-up calls the ECU or only reports success.
	 */
	public void commFinish(boolean skipSfCleanup) {
		this.skipSfCleanup = skipSfCleanup;
		this.finish = true;
	}

	public boolean isCommFinished() {
		return finished;
	}

	public SfCommThread setEcu(Ecu ecu) {
		this.ecu = ecu;
		return this;
	}

	public void setFunction(JobRequest function) {
		this.function = function;
		params = null;
	}

	public void execute(double[] params) {
		this.params = params;
		execute = true;
	}

	@Override
	public void run() {
		this.finished = false;
		// Loops until finish is set and no clean-up is pending, so a finish request after a job
		// still lets its clean-up be handled.
		common: while (!finish || cleanUpRequired) {
			trySleep(INTERVAL);
			if (finish && !cleanUpRequired) {
				break;
			}

			// While the car is disconnected or no function is set, a pending execute request is
			// dropped and nothing else happens this cycle.
			if (!AppContext.getInstance().isCarConnected() || function == null) {
				execute = false;
				continue;
			}

			// With skipSfCleanup set, a success result is reported without calling the ECU.
			if (cleanUpRequired && (finish || paused || hasCleanUpTimeElapsed())) {
				cleanUpRequired = false;
				if (skipSfCleanup) {
					notifyCleanUpSuccess(new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK));
				} else {
					trySleep(INTERVAL);
					try {
						JobResult result = ecu.cleanUpJob(function.getRequestType());
						if (!JobStatus.OK.equals(result.getJobStatus())) {
							notifyCleanUpSuccess(result);
						}
					} catch (EcuIncorrectResponseException e) {
						notifyCleanUpFailure(e.getResponseStatus().getDesctiption());
					} catch (Exception e) {
						notifyCleanUpFailure(e.getLocalizedMessage());
					}
				}
			}
			if (finish && !cleanUpRequired) {
				break;
			}
			// While paused, no job runs and no live data is read.
			if ((finish && cleanUpRequired) || paused) {
				continue common;
			}

			if (execute) {
				execute = false;
				// Marks clean-up as due and records the start time that hasCleanUpTimeElapsed
				// measures from.
				cleanUpRequired = true;
				execTimestamp = System.currentTimeMillis();

				if (!beforeJobDone) {
					trySleep(INTERVAL);
					beforeJobDone = true;
					try {
						JobResult result = ecu.beforeJob(function.getRequestType());
						if (!JobStatus.OK.equals(result.getJobStatus())) {
							notifyExecutionSuccess(result);
						}
					} catch (EcuIncorrectResponseException e) {
						notifyExecutionFailure(e.getResponseStatus().getDesctiption());
					} catch (Exception e) {
						notifyExecutionFailure(e.getLocalizedMessage());
					}
				}

				trySleep(INTERVAL);
				try {
					JobResult result = ecu.execute(function.getRequestType(), params);
					notifyExecutionSuccess(result);
				} catch (EcuIncorrectResponseException e) {
					notifyExecutionFailure(e.getResponseStatus().getDesctiption());
				} catch (Exception e) {
					notifyExecutionFailure(e.getLocalizedMessage());
				}
			}

			// A finish seen here ends the loop at once, before any live data is read.
			if (finish) {
				break;
			}
			liveDataReader.readLiveData(ecu, function.getRelatedDataRequests(), liveDataListener);
		}
		finished = true;
		notifyFinishSuccess(new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK));
	}

	private void notifyCleanUpFailure(String description) {
		if (cleanUpListener != null) {
			cleanUpListener.onFailure(description);
		}
	}

	private void notifyCleanUpSuccess(JobResult result) {
		if (cleanUpListener != null) {
			cleanUpListener.onSuccess(result);
		}
	}

	private void notifyExecutionFailure(String description) {
		if (executionListener != null) {
			executionListener.onFailure(description);
		}
	}

	private void notifyExecutionSuccess(JobResult result) {
		if (executionListener != null) {
			executionListener.onSuccess(result);
		}
	}

	private void notifyFinishSuccess(JobResult result) {
		if (finishListener != null) {
			finishListener.onSuccess(result);
		}
	}

	private boolean hasCleanUpTimeElapsed() {
		// A delay of zero or less never fires, so clean-up then waits for finish or pause; with a
		// 2000 ms delay and a job started at t, clean-up is due from t+2000.
		return function.getCleanUpAfterMs() > 0 &&
				System.currentTimeMillis() - execTimestamp >= function.getCleanUpAfterMs();
	}

	/**
	 * Interrupts are swallowed, so interrupt() only cuts a sleep short and never stops the loop.
	 */
	private void trySleep(int t) {
		try {
			sleep(t);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Collects listeners and block mode for the constructor, with block mode on by default. A
	 * missing live data listener becomes NOP_LISTENER, and missing job listeners are skipped when
	 * notifying.
	 */
	public static class Builder {

		private JobExecutionListener executionListener;
		private JobExecutionListener cleanUpListener;
		private JobExecutionListener finishListener;
		private LiveDataListener liveDataListener;
		private boolean blockMode = true;

		public JobExecutionListener getExecutionListener() {
			return executionListener;
		}

		public Builder setExecutionListener(JobExecutionListener executionListener) {
			this.executionListener = executionListener;
			return this;
		}

		public JobExecutionListener getCleanUpListener() {
			return cleanUpListener;
		}

		public Builder setCleanUpListener(JobExecutionListener cleanUpListener) {
			this.cleanUpListener = cleanUpListener;
			return this;
		}

		public JobExecutionListener getFinishListener() {
			return finishListener;
		}

		public Builder setFinishListener(JobExecutionListener finishListener) {
			this.finishListener = finishListener;
			return this;
		}

		public LiveDataListener getLiveDataListener() {
			return liveDataListener;
		}

		public Builder setLiveDataListener(LiveDataListener liveDataListener) {
			this.liveDataListener = liveDataListener;
			return this;
		}

		public boolean isBlockMode() {
			return blockMode;
		}

		public Builder setBlockMode(boolean blockMode) {
			this.blockMode = blockMode;
			return this;
		}

		public SfCommThread build() {
			return new SfCommThread(this);
		}
	}
}
