/*
 * Builds the live-data command table for this engine controller. The inherited table is copied
 * into a private map, then per-cylinder adjustment entries and lifetime misfire counters are added
 * to it, and getEcuLiveDataCommands hands out that map. Entries are keyed by request, so a put for
 * a key the parent already had replaces the inherited command.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N63PetrolEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class N63TU_R0 extends MEVD1724 implements N63PetrolEngine {
    /**
     * Filled only after super(adapter) returns, because field initializers run after the parent
     * constructor.
     */
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    public N63TU_R0(final CarAdapter adapter) {
        super(adapter);
        // Calls the parent's version explicitly, since the override would just return this same
        // map.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());

        // All eight adjustment entries share signed 16-bit type and factor 0.00710545. The
        // identifiers are not in cylinder order: cylinder 2 uses 18996 and cylinder 3 uses 18994.
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1Adj, analog(18992, NumberType.SINT_16, 0.00710545, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2Adj, analog(18996, NumberType.SINT_16, 0.00710545, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3Adj, analog(18994, NumberType.SINT_16, 0.00710545, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4Adj, analog(18997, NumberType.SINT_16, 0.00710545, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5Adj, analog(19011, NumberType.SINT_16, 0.00710545, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6Adj, analog(19012, NumberType.SINT_16, 0.00710545, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder7Adj, analog(19013, NumberType.SINT_16, 0.00710545, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder8Adj, analog(19014, NumberType.SINT_16, 0.00710545, 0.0));
        // Misfire counters are unsigned 16-bit with factor 1.0 and offset 0.0. Cylinder 3 is put
        // before cylinder 2, which makes no difference to the map.
        addLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl1, analog(19235, NumberType.UINT_16, 1.0, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl3, analog(19237, NumberType.UINT_16, 1.0, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl2, analog(19249, NumberType.UINT_16, 1.0, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl4, analog(19250, NumberType.UINT_16, 1.0, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl5, analog(19251, NumberType.UINT_16, 1.0, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl6, analog(19252, NumberType.UINT_16, 1.0, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl7, analog(19253, NumberType.UINT_16, 1.0, 0.0));
        addLiveDataCommand(MotorEcu.LiveDataRequest.MisfiresOverLifetimeCyl8, analog(19264, NumberType.UINT_16, 1.0, 0.0));
    }

    private void addLiveDataCommand(final MotorEcu.LiveDataRequest request, final LiveDataSpecification specification) {
        // The request bytes are an empty array, so the command carries only its specification.
        CD_CMDS.put(request, new LiveDataCommand(request, new byte[0], specification));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the map itself rather than a copy.
        return CD_CMDS;
    }
}
