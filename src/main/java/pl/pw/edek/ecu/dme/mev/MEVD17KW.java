/*
 * Extends the inherited live-data table with a generator-current reading and six cylinder
 * adjustment readings at consecutive addresses 0x5A30 to 0x5A35. The constructor copies the
 * superclass table into this instance's own map, then adds or overwrites entries.
 * getEcuLiveDataCommands returns that map, and subclasses build on it in turn.
 */
package pl.pw.edek.ecu.dme.mev;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N55PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MEVD17KW extends MEVD174K implements N55PetrolEngine {

	private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	public MEVD17KW(CarAdapter adapter) {
		super(adapter);

		// The super. prefix calls the parent's version explicitly, since this class's own override
		// would return the map that is still being filled.
		CD_CMDS.putAll(super.getEcuLiveDataCommands());
		registerLiveData(LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.UINT_8, 1, 0));

		registerLiveData(LiveDataRequest.Cylinder1Adj, AnalogValueSpec.analog(0x5A30, NumberType.SINT_16, 0.00631593, 0));
		registerLiveData(LiveDataRequest.Cylinder2Adj, AnalogValueSpec.analog(0x5A31, NumberType.SINT_16, 0.00631593, 0));
		registerLiveData(LiveDataRequest.Cylinder3Adj, AnalogValueSpec.analog(0x5A32, NumberType.SINT_16, 0.00631593, 0));
		registerLiveData(LiveDataRequest.Cylinder4Adj, AnalogValueSpec.analog(0x5A33, NumberType.SINT_16, 0.00631593, 0));
		registerLiveData(LiveDataRequest.Cylinder5Adj, AnalogValueSpec.analog(0x5A34, NumberType.SINT_16, 0.00631593, 0));
		registerLiveData(LiveDataRequest.Cylinder6Adj, AnalogValueSpec.analog(0x5A35, NumberType.SINT_16, 0.00631593, 0));
	}

	/**
	 * This is private so each class in the chain writes into its own map. The request string is
	 * the inherited template filled with the address and the raw type's byte count.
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
