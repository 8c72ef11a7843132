/*
 * Polls live data from the motor ECU on a background thread and writes each response into a
 * results map shared with the caller. The loop wakes every 10 ms. It reads once at least
 * readInterval ms have passed, and only while the adapter is connected and a motor ECU exists. A
 * selection handed in through setParams is swapped in at the next read, after the ECU's live data
 * block is cleared. Block reads are used when block mode is on and the ECU supports them;
 * otherwise each parameter is read separately.
 */
package pl.pw.btool.comm;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.pw.btool.ActivityLiveData;
import pl.pw.btool.AppContext;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class LiveDataReadingThread extends Thread {

	private static final Logger log = Log4jHelper.getLogger(LiveDataReadingThread.class);

	private AppContext appContext;
	/**
	 * Set together with newSelection under this object's lock, and the swap in run takes the same
	 * lock, so the flag and the new list change together.
	 */
	private volatile boolean selectionChanged;
	private List<MotorEcu.LiveDataRequest> selection;
	private Map<EcuDataParameter, LiveDataResponse> results;
	private volatile boolean finish;
	private ActivityLiveData.ErrorListener errorListener = new ActivityLiveData.NopErrorListener();
	public long readInterval = 30;
	private boolean blockMode;
	private List<MotorEcu.LiveDataRequest> newSelection;
	/**
	 * Starts at construction, so the first read waits one full interval.
	 */
	private long lastReadTime = System.currentTimeMillis();

	public LiveDataReadingThread(AppContext appContext, List<MotorEcu.LiveDataRequest> selection,
			Map<EcuDataParameter, LiveDataResponse> results) {
		this.appContext = appContext;
		this.selection = selection;
		this.results = results;
	}

	public synchronized void setParams(List<MotorEcu.LiveDataRequest> newSelection) {
		this.newSelection = newSelection;
		selectionChanged = true;
	}

	public LiveDataReadingThread setErrorListener(ActivityLiveData.ErrorListener errorListener) {
		this.errorListener = errorListener;
		return this;
	}

	public void setBlockMode(boolean blockMode) {
		this.blockMode = blockMode;
	}

	public void setReadInterval(long readInterval) {
		this.readInterval = readInterval;
	}

	public void finish() {
		finish = true;
	}

	@Override
	public void run() {
		// Ends only once finish is set: during a wait it breaks at once, and after a read it
		// breaks instead of looping.
		main: while (true) {
			long elapsed = (System.currentTimeMillis() - lastReadTime);
			if (elapsed < readInterval) {
				if (!finish) {
					trySleep(10);
					continue main;
				}
			} else {
				lastReadTime = System.currentTimeMillis();
				if (adapter() != null && adapter().isConnected() && ecu() != null) {
					if (selectionChanged) {
						ecu().clearLiveDataBlock();
						synchronized (this) {
							selection = newSelection;
							newSelection = null;
							selectionChanged = false;
						}
					}
					if (blockMode && ecu().isLiveDataBlockSupported()) {
						readInParallel();
					} else {
						readInSeries();
					}
				}
				if (!finish) {
					continue main;
				}
			}
			break main;
		}
	}

	private void readInParallel() {
		try {
			results.putAll(ecu().getLiveDataBlock(selection));
			errorListener.onSuccess();
		} catch (IOException e) {
			log.error("Broken pipe", e);
			errorListener.onIOException(e);
		} catch (EcuException e) {
			log.error("EcuException", e);
			if (blockMode) {
				log.error("Reading live data block failed. disabling block mode");
				// A failed block read turns block mode off, so later cycles read in series.
				blockMode = false;
			} else {
				errorListener.onException(e);
			}
		} catch (Exception e) {
			log.error("Error", e);
			errorListener.onException(e);
		}
	}

	private void readInSeries() {
		LiveDataResponse resp;
		for (MotorEcu.LiveDataRequest param : selection) {
			// Stops partway through the list when finish is set or the car disconnects; results
			// read earlier stay in the map.
			if (this.finish || !appContext.isCarConnected()) {
				return;
			}
			try {
				// This placeholder with value 0 is stored when the shared AppContext instance
				// reports no connection.
				resp = new LiveDataResponse("-", 0, "-");
				if (AppContext.getInstance().isCarConnected()) {
					resp = ecu().getLiveDataBlock(param);
				}
				results.put(param, resp);
				errorListener.onSuccess();
			} catch (IOException e) {
				log.error("Broken pipe", e);
				errorListener.onIOException(e);
			} catch (Exception e) {
				log.error("Error", e);
				errorListener.onException(e);
				// After a non-IO failure the parameter gets a -1 placeholder, while an IOException
				// leaves its previous value in the map.
				results.put(param, new LiveDataResponse("-", -1, "-"));
			}
		}
	}

	private MotorEcu ecu() {
		return appContext.getMotor();
	}

	private CarAdapter adapter() {
		return appContext.getAdapter();
	}

	private void trySleep(int t) {
		try {
			sleep(t);
		} catch (InterruptedException e) {
		}
	}
}
