/*
 * Reads, and optionally clears, the fault memory of a set of control units on a background thread.
 * Callers configure it through the chained setters, start it, then poll isCompleted, the completed
 * count and getResult. run tries each selected unit once per adapter timeout, starting with the
 * original timeout and then the higher constants. Only units that have not yet succeeded are
 * retried. The adapter's original timeout is restored on a normal end and on a closing request.
 */
package pl.pw.btool.faultmemory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.utils.MutableBoolean;
import pl.pw.edek.Const;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class EMThread extends Thread {
	private final Logger log = Log4jHelper.getLogger("EMThread");

	/**
	 * Starts empty and is replaced with a new map in run. A retry overwrites a unit's entry but
	 * keeps its first insertion position.
	 */
	private volatile Map<EcuType, FaultMemory> result = Collections.emptyMap();
	private volatile boolean completed;
	private Collection<EcuType> carEcus;
	private Ecu currentEcu;
	private CarAdapter adapter;
	private Set<EcuType> selectedEcuTypes;
	private FaultMemoryAction action;
	boolean increasedTimeout;
	private volatile MutableBoolean closing;
	private int adapterTimeoutOriginal;
	/**
	 * Counts units that succeeded plus units that failed on the last timeout, so no unit is
	 * counted before its result is final.
	 */
	private volatile int completedCount = 0;

	public EMThread clearEm(FaultMemoryAction action) {
		this.action = action;
		return this;
	}

	public EMThread selectedEcuTypes(Set<EcuType> selectedEcuTypes) {
		this.selectedEcuTypes = selectedEcuTypes;
		return this;
	}

	public EMThread adapter(CarAdapter adapter) {
		this.adapter = adapter;
		this.adapterTimeoutOriginal = adapter.getTimeout();
		return this;
	}

	public EMThread currentEcu(Ecu currentEcu) {
		this.currentEcu = currentEcu;
		return this;
	}

	public EMThread carEcus(Collection<EcuType> carEcus) {
		this.carEcus = carEcus;
		return this;
	}

	public EMThread increasedTimeout(boolean increasedTimeout) {
		this.increasedTimeout = increasedTimeout;
		return this;
	}

	public EMThread setClosing(MutableBoolean closing) {
		this.closing = closing;
		return this;
	}

	public boolean isCompleted() {
		return completed;
	}

	@Override
	public void run() {
		completed = false;
		completedCount = 0;
		// Without a connected adapter, run returns with completed still false.
		if (adapter == null || !adapter.isConnected()) {
			return;
		}
		// CLEAR_ALL clears functionally once through the current unit, and the reads below then
		// run with clear false.
		if (action == FaultMemoryAction.CLEAR_ALL) {
			clearFunctional(currentEcu);
		}
		result = new LinkedHashMap<>(selectedEcuTypes.size());
		Set<EcuType> ecuTypesToScan = new HashSet<>(selectedEcuTypes);
		List<Integer> timeouts = getTimeoutsToTry();
		for (int i = 0; i < timeouts.size() && !ecuTypesToScan.isEmpty(); i++) {
			setTimeout(timeouts.get(i));
			boolean clear = action == FaultMemoryAction.CLEAR;
			// The current unit is handled first with its existing instance; other types get a
			// fresh instance on each attempt.
			if (ecuTypesToScan.contains(currentEcu.getEcuType())) {
				FaultMemory currentEcuFm = handleFaultMemory(currentEcu, clear);
				result.put(currentEcu.getEcuType(), currentEcuFm);
				if (currentEcuFm.isSuccess()) {
					completedCount++;
					ecuTypesToScan.remove(currentEcu.getEcuType());
				} else if (i == timeouts.size() - 1) {
					completedCount++;
				}
			}
			for (EcuType ecuType : carEcus) {
				// A closing request stops the scan between units, restores the timeout and leaves
				// completed false.
				if (closing != null && closing.istrue()) {
					setTimeout(adapterTimeoutOriginal);
					return;
				}
				if (ecuType == EcuType.MOTOR || !ecuTypesToScan.contains(ecuType)) {
					continue;
				}
				FaultMemory fm = handleFaultMemory(ecuType, clear);
				result.put(ecuType, fm);
				if (fm.isSuccess()) {
					completedCount++;
					ecuTypesToScan.remove(ecuType);
				} else if (i == timeouts.size() - 1) {
					completedCount++;
				}
			}
		}
		setTimeout(adapterTimeoutOriginal);
		completed = true;
	}

	/**
	 * Example: with increasedTimeout off there is one pass at the original timeout. Constants not
	 * above the original timeout are left out.
	 */
	private List<Integer> getTimeoutsToTry() {
		List<Integer> timeouts = new ArrayList<>(3);
		timeouts.add(adapterTimeoutOriginal);
		if (increasedTimeout) {
			if (Const.ADAPTER_TIMEOUT_HIGH > adapterTimeoutOriginal) {
				timeouts.add(Const.ADAPTER_TIMEOUT_HIGH);
			}
			if (Const.ADAPTER_TIMEOUT_MAX > adapterTimeoutOriginal) {
				timeouts.add(Const.ADAPTER_TIMEOUT_MAX);
			}
		}
		return timeouts;
	}

	private FaultMemory handleFaultMemory(EcuType ecuType, boolean clear) {
		try {
			Ecu ecu = ecuType.createEcuInstance(adapter);
			return handleFaultMemory(ecu, clear);
		} catch (Exception e) {
			log.error("Error while reading fault codes", e);
			// Creation or read errors become a JobStatus.ERROR result carrying the message, so the
			// scan records them and carries on.
			return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), null, null);
		}
	}

	private FaultMemory handleFaultMemory(Ecu ecu, boolean clear) {
		try {
			if (clear) {
				ecu.clearErrorMemory();
			}
			return ecu.readErrorMemory();
		} catch (Exception e) {
			log.error("Error while reading fault codes", e);
			return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), null, null);
		}
	}

	/**
	 * A failed functional clear is only logged, and the scan still runs.
	 */
	private void clearFunctional(Ecu ecu) {
		try {
			ecu.clearErrorMemoryFunctional();
		} catch (Exception e) {
			log.error("Error while reading fault codes", e);
		}
	}

	public Map<EcuType, FaultMemory> getResult() {
		return result;
	}

	private void setTimeout(int timeout) {
		log.info("Setting timeout to: " + timeout);
		if (adapter != null) {
			adapter.setTimeout(timeout);
		}
	}

	public int getNumberOfCompletedEcus() {
		return completedCount;
	}

	public int getNumberOfSelectedEcus() {
		return selectedEcuTypes == null ? 0 : selectedEcuTypes.size();
	}


	public enum FaultMemoryAction {
		SCAN, CLEAR, CLEAR_ALL
	}

}
