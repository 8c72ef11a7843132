/*
 * Adapts the inherited live-data table by copying it, deleting nine entries, and then registering
 * eight readings and four cylinder adjustments with this unit's own addresses, types and scalings.
 * The result is a per-instance map, and getEcuLiveDataCommands returns it. Other code sees only
 * that final map, never the intermediate states.
 */
package pl.pw.edek.ecu.dme.mev;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N16PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MV1722 extends MEVD174K implements N16PetrolEngine {

	private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	public MV1722(CarAdapter adapter) {
		super(adapter);

		CD_CMDS.putAll(super.getEcuLiveDataCommands());
		// Removal must follow the copy. A key the parent never registered is ignored by
		// HashMap.remove, so no step here fails if an entry is absent.
		CD_CMDS.remove(LiveDataRequest.BoostPressureExpected);
		CD_CMDS.remove(LiveDataRequest.OilPressureActual);
		CD_CMDS.remove(LiveDataRequest.OilPressureExpected);
		CD_CMDS.remove(LiveDataRequest.FuelPressureLowStage);
		CD_CMDS.remove(LiveDataRequest.TorqueExpected);
		CD_CMDS.remove(LiveDataRequest.OilLevel);
		CD_CMDS.remove(LiveDataRequest.OilLevelLongTerm);
		CD_CMDS.remove(LiveDataRequest.OilLevelShortTerm);
		CD_CMDS.remove(LiveDataRequest.WaterPumpRotationSpeed);

		// Each put replaces any inherited entry under the same key, so these definitions take
		// precedence over the parent's.
		registerLiveData(LiveDataRequest.OilTemperature, AnalogValueSpec.analog(0x5822, NumberType.UINT_8, 1, -60));
		registerLiveData(LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.UINT_8, 1, 0));
		registerLiveData(LiveDataRequest.AirMassKgh, AnalogValueSpec.analog(0x5812, NumberType.UINT_8, 3.2, 0));
		registerLiveData(LiveDataRequest.ExhaustGasTempCat1, AnalogValueSpec.analog(0x5896, NumberType.UINT_8, 6, -273.15));
		registerLiveData(LiveDataRequest.Lambda1, AnalogValueSpec.analog(0x5889, NumberType.UINT_8, 0.0625, 0.0));
		registerLiveData(LiveDataRequest.BoostPressureActual, AnalogValueSpec.analog(0x4205, NumberType.SINT_16, 0.0390625, 0));
		registerLiveData(LiveDataRequest.OperatingHoursCounter, AnalogValueSpec.analog(0x5AB4, NumberType.UINT_16, 0.1, 0));
		registerLiveData(LiveDataRequest.IntakeAbsolutePressure, AnalogValueSpec.analog(0x580B, NumberType.UINT_8, 7.8125, 0));

		// Only four cylinder keys are set here, so Cylinder5Adj and Cylinder6Adj keep whatever the
		// copied parent table held for them, if anything.
		registerLiveData(LiveDataRequest.Cylinder1Adj, AnalogValueSpec.analog(0x5A30, NumberType.SINT_16, 0.007105452, 0));
		registerLiveData(LiveDataRequest.Cylinder2Adj, AnalogValueSpec.analog(0x5A35, NumberType.SINT_16, 0.007105452, 0));
		registerLiveData(LiveDataRequest.Cylinder3Adj, AnalogValueSpec.analog(0x5A34, NumberType.SINT_16, 0.007105452, 0));
		registerLiveData(LiveDataRequest.Cylinder4Adj, AnalogValueSpec.analog(0x5A32, NumberType.SINT_16, 0.007105452, 0));
	}

	/**
	 * This is a private copy, so entries land in this class's map rather than the parent's. The
	 * request is the inherited template filled with the address and the number of raw bytes.
	 */
	private void registerLiveData(LiveDataRequest request, LiveDataSpecification specification) {
		CD_CMDS.put(request, new LiveDataCommand(request,
				LD_REQ_TMPL.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes()),
				specification));
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}
}
