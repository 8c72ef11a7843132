/*
 * Extends the parent unit with a four-cylinder live-data table. It keeps its own static map,
 * template and helpers, separate from the parent's private ones. The constructor copies the
 * parent's table into this map and then puts entries for cylinders 1 to 4. The override of
 * getEcuLiveDataCommands returns this map instead of the parent's.
 */
package pl.pw.edek.ecu.dme.fseries.dme;

import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.*;
import static pl.pw.edek.interf.livedata.NumberType.*;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DME_BX8_B48 extends DME_BX8 {

    private static final int DATA_OFFSET = 6;

    // data commands:
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate(
            "88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");

    /**
     * The map is filled in the constructor, not in a static block, so each new instance puts the
     * same keys and specs again and the contents stay unchanged. super.getEcuLiveDataCommands()
     * calls the parent's method explicitly and so reaches the parent's table, not this class's
     * override. The calls below resolve to this class's private helpers, and for cylinders 1 to 3
     * they repeat the parent's specs.
     */
    public DME_BX8_B48(CarAdapter adapter) {
        super(adapter);
        CD_CMDS.putAll(super.getEcuLiveDataCommands());

        addLiveDataCommand(MisfiresOverLifetimeCyl1, analog(0x4b23, UINT_16, 1, 0));
        addLiveDataCommand(MisfiresOverLifetimeCyl2, analog(0x4b24, UINT_16, 1, 0));
        addLiveDataCommand(MisfiresOverLifetimeCyl3, analog(0x4b25, UINT_16, 1, 0));
        addLiveDataCommand(MisfiresOverLifetimeCyl4, analog(0x4b30, UINT_16, 1, 0));

        addLiveDataCommand(InjectionQuantityCyl1, analog(0x4522, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(InjectionQuantityCyl2, analog(0x4523, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(InjectionQuantityCyl3, analog(0x4524, UINT_16, 0.021194782108068466, 0));
        addLiveDataCommand(InjectionQuantityCyl4, analog(0x4525, UINT_16, 0.021194782108068466, 0));

        addLiveDataCommand(Cylinder1Adj, analog(0x4a30, SINT_16, 0.00710545, 0));
        addLiveDataCommand(Cylinder2Adj, analog(0x4a31, SINT_16, 0.00710545, 0));
        addLiveDataCommand(Cylinder3Adj, analog(0x4a32, SINT_16, 0.00710545, 0));
        addLiveDataCommand(Cylinder4Adj, analog(0x4a33, SINT_16, 0.00710545, 0));
    }

    private static AnalogValueSpec analog(int addr, NumberType rawDataType, double multi, double offset) {
        return new AnalogValueSpec(addr, rawDataType, DATA_OFFSET, multi, offset);
    }

    private static void addLiveDataCommand(LiveDataRequest ldr, LiveDataSpecification spec) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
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
