/*
 * Narrows the DDE40KW0 live-data table for a four-cylinder engine. Each instance copies the shared
 * base table and drops four requests, and getEcuLiveDataCommands returns that copy instead.
 */
package pl.pw.edek.ecu.dde.d4x;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.W17DieselEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;

public class D40TMCA extends DDE40KW0 implements W17DieselEngine {
	/**
	 * Per-instance table that is filled in the constructor, so it stays empty until that body
	 * runs.
	 */
	private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	public D40TMCA(CarAdapter carAdapter) {
		super(carAdapter);
		// Copying first keeps the removals below from changing the static table that every other
		// DDE40KW0 instance uses.
		CD_CMDS.putAll(super.getEcuLiveDataCommands());
		CD_CMDS.remove(MotorEcu.LiveDataRequest.BoostPressureActual);
		CD_CMDS.remove(MotorEcu.LiveDataRequest.BoostPressureExpected);
		CD_CMDS.remove(MotorEcu.LiveDataRequest.TurbochargerActuator);
		CD_CMDS.remove(MotorEcu.LiveDataRequest.FuelPressureLowStage);
	}

	private void storeLiveDataCommand(MotorEcu.LiveDataRequest req, LiveDataSpecification spec) {
		this.CD_CMDS.put(req, new LiveDataCommand(req, LIVE_READ_TMPL.format(spec.getAddr()), spec));
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	public int getNoOfCylinders() {
		return 4;
	}
}
