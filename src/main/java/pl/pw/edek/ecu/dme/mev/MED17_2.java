/*
 * Extends the MEV17_2 live-data table with actual and expected rail pressure, and adds the
 * N14PetrolEngine type. The constructor copies the inherited map into a per-instance map. It then
 * adds two commands built from the inherited LD_REQ_TMPL. The override returns this copy, so
 * callers of getEcuLiveDataCommands see both the inherited and the added entries.
 */
package pl.pw.edek.ecu.dme.mev;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N14PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;
import pl.pw.edek.interf.livedata.units.UnitConversionFactors;

public class MED17_2 extends MEV17_2 implements N14PetrolEngine {

    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    public MED17_2(CarAdapter adapter) {
        super(adapter);
        // Copying first leaves MEV17_2's static map, which all its instances share, without the
        // rail pressure entries.
        this.CD_CMDS.putAll(super.getEcuLiveDataCommands());
        ld(LiveDataRequest.RailPressureActual,
                AnalogValueSpec.analog(0x5AC3, NumberType.UINT_16, UnitConversionFactors.MPA_TO_BAR * 0.005, 0.0));
        ld(LiveDataRequest.RailPressureExpected,
                AnalogValueSpec.analog(0x5AC4, NumberType.UINT_16, UnitConversionFactors.MPA_TO_BAR * 0.005, 0.0));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    private void ld(LiveDataRequest ldr, LiveDataSpecification liveDataSpec) {
        // put replaces any inherited command stored under the same request.
        this.CD_CMDS.put(ldr, new LiveDataCommand(ldr,
                LD_REQ_TMPL.format(liveDataSpec.getAddr(), liveDataSpec.getRawDataType().getNoOfBytes()),
                liveDataSpec));
    }
}
