/*
 * Derives a live-data table from the parent's by dropping the oil-level and water-pump entries and
 * registering three readings at this unit's addresses. The map and its register helper are static,
 * so all instances share one table. Each construction copies the parent's entries into it again
 * and then applies the same removals and puts.
 */
package pl.pw.edek.ecu.dme.mev;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N18PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MVD1722 extends MEVD174K implements N18PetrolEngine {

	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	public MVD1722(CarAdapter adapter) {
		super(adapter);

		// Re-copying on every construction brings inherited entries back, and the removals below
		// drop them again, so the shared table ends in the same state after each constructor.
		CD_CMDS.putAll(super.getEcuLiveDataCommands());

		CD_CMDS.remove(LiveDataRequest.OilLevel);
		CD_CMDS.remove(LiveDataRequest.OilLevelLongTerm);
		CD_CMDS.remove(LiveDataRequest.OilLevelShortTerm);
		CD_CMDS.remove(LiveDataRequest.WaterPumpRotationSpeed);

		registerLiveData(LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.UINT_8, 1, 0));
		registerLiveData(LiveDataRequest.OilTemperature, AnalogValueSpec.analog(0x4402, NumberType.UINT_8, 1, -60));
		registerLiveData(LiveDataRequest.IntakeAbsolutePressure, AnalogValueSpec.analog(0x580B, NumberType.UINT_8, 7.8125, 0));
	}

	private static void registerLiveData(LiveDataRequest request, LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request,
				LD_REQ_TMPL.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes()),
				specification));
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
}
