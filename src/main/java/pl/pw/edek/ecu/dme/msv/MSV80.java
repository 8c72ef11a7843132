/*
 * Extends the MSV70 live-data command table with six per-cylinder adjustment readings. All six are
 * decoded from the reply to one shared request and differ only in the byte offset read. The
 * constructor fills a static map, so every instance shares and refills the same table.
 * getEcuLiveDataCommands then hands that table out in place of the parent's.
 */
package pl.pw.edek.ecu.dme.msv;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MSV80 extends MSV70 {
    /**
     * Keyed by parameter, so a later put for the same key replaces the earlier entry.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    public MSV80(final CarAdapter carAdapter) {
        super(carAdapter);

        // Calling super reaches MSV70's table, not the override below that returns CD_CMDS itself.
        // Copying it first lets the puts below replace any parent entry for the same cylinder keys
        // instead of being replaced by it.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());
        // Offsets do not follow cylinder order: cylinders 1 to 6 read signed 16-bit values at 6,
        // 14, 10, 16, 8 and 12, each with the same scale and zero offset.
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1Adj, "83 12 F1 22 40 03",
                new AnalogValueSpec(NumberType.SINT_16, 6, 0.00024414807580797754, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2Adj, "83 12 F1 22 40 03",
                new AnalogValueSpec(NumberType.SINT_16, 14, 0.00024414807580797754, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3Adj, "83 12 F1 22 40 03",
                new AnalogValueSpec(NumberType.SINT_16, 10, 0.00024414807580797754, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4Adj, "83 12 F1 22 40 03",
                new AnalogValueSpec(NumberType.SINT_16, 16, 0.00024414807580797754, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5Adj, "83 12 F1 22 40 03",
                new AnalogValueSpec(NumberType.SINT_16, 8, 0.00024414807580797754, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6Adj, "83 12 F1 22 40 03",
                new AnalogValueSpec(NumberType.SINT_16, 12, 0.00024414807580797754, 0.0));
    }

    private static void addLiveDataCommand(MotorEcu.LiveDataRequest requestType, String command, LiveDataSpecification liveDataSpec) {
        CD_CMDS.put(requestType, new LiveDataCommand(requestType, command, liveDataSpec));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }
}
