package pl.pw.edek.ecu.dme.f.msd;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;

/**
 * Variant of MSD85L6 whose live-data table is this class's own static map, filled with a copy of the
 * parent's entries.
 */
public class MSD85YL6 extends MSD85L6 {

	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

	public MSD85YL6(CarAdapter adapter) {
		super(adapter);

		CD_CMDS.putAll(super.getEcuLiveDataCommands());
		CD_CMDS.remove(MotorEcu.LiveDataRequest.GeneratorCurrent);
	}

	private static final void addLiveDataCommand(MotorEcu.LiveDataRequest param, String request, LiveDataSpecification spec) {
		CD_CMDS.put(param, new LiveDataCommand(param, request, spec));
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

}
