/*
 * Builds this unit's live-data table by copying the parent's finished table and then replacing the
 * generator-current entry with a signed 16-bit reading scaled by 0.125. The map belongs to each
 * instance and is what getEcuLiveDataCommands hands back.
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

public class MEVD176K extends MEVD17KW implements N55PetrolEngine {

	private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	public MEVD176K(CarAdapter adapter) {
		super(adapter);

		// The copy must come before the register call, because put replaces the inherited
		// GeneratorCurrent entry. Copying afterwards would bring back the parent's UINT_8 version.
		CD_CMDS.putAll(super.getEcuLiveDataCommands());
		registerLiveData(LiveDataRequest.GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.SINT_16, 0.125, 0));
	}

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
