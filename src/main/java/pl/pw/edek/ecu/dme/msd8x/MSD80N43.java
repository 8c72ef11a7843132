/*
 * Adapts the MSD80 live-data table to a four-cylinder engine. The constructor copies the parent's
 * commands into a per-instance map, drops the cylinder 5 and 6 entries and redefines the cylinder
 * 1–4 adjustment readings. getEcuLiveDataCommands then serves this edited map instead of the
 * parent's.
 */
package pl.pw.edek.ecu.dme.msd8x;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N43PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MSD80N43 extends MSD80 implements N43PetrolEngine {

    /**
     * Filled only in the constructor; because putAll copies the mappings, removing or replacing
     * entries here leaves MSD80's own map unchanged.
     */
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    public MSD80N43(CarAdapter carAdapter) {
        super(carAdapter);

        CD_CMDS.putAll(super.getEcuLiveDataCommands());
        CD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder5Adj);
        CD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder6Adj);
        CD_CMDS.remove(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl5);
        CD_CMDS.remove(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl6);

        // All four cylinders read the same request, each taking a signed 16-bit value at its own
        // response offset (6, 12, 8, 10 for cylinders 1 to 4). These put calls overwrite the
        // inherited entries under the same keys.
        putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 6, 0.00024414807580797754, 0));
        putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 12, 0.00024414807580797754, 0));
        putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 8, 0.00024414807580797754, 0));
        putLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 10, 0.00024414807580797754, 0));
    }

    private void putLiveDataCommand(LiveDataRequest request, String command, LiveDataSpecification spec) {
        CD_CMDS.put(request, new LiveDataCommand(request, command, spec));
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
