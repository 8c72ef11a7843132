/*
 * Adapts D71N47A0 by copying the inherited live-data commands into CD_CMDS, overriding four
 * entries, and registering a MAF adaptation reset and a throttle-body control job. It does not
 * override execute, so the registered reset job goes through the inherited handling. It registers
 * no adaptation readouts of its own.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * N47 Diesel.
 */
public class D73N47A0 extends D71N47A0 {

    /**
     * Static, so it is set before the instance field below reads its address; 10.0 / 1000 = 0.01.
     */
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(
            0xCD, NumberType.SINT_16, 6, 10.0 / 1000, 0);
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * Reset job with two command byte strings, the second added through addCmd, and
     * MafAdaptationIdle as related data. No numeric argument is given, unlike the D72N47B0 and
     * D73N57D0 reset jobs, which pass 6.
     */
    private final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, HexString.toBytes("89 12 F1 30 AE 08 01 00 00 00 00 00"))
            .addCmd(HexString.toBytes("87 12 F1 30 AE 08 01 00 00 00"))
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
            .build();
    /**
     * Same throttle-body control definition as in D72N47B0 and D73N57C0: address 0xCD, cleanup
     * from COMP_CTRL_END_TMPL, and a 20 s cleanup delay.
     */
    private final JobRequest SF_THROTTLE_BODY_CTRL =
            new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
                    COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
                    .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                            THROTTLE_BODY_CONTROL_SPEC, 5, 95,  10))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
                    .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
                    .setCleanUpAfterMs(20_000)
                    .cleanOmissionAllowed(true)
                    .build();

    public D73N47A0(CarAdapter carAdapter) {
        super(carAdapter);

        // Copied first so the puts below override parent entries with the same keys.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());

        // 1.907 / 1000 = 0.001907; 900 is a decimal address.
        putLiveData(MotorEcu.LiveDataRequest.FuelLevel,
                analog(900, NumberType.UINT_16, 1.907 / 1000, 0));

        //GAS TEMP
        putLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempAfterEgrCooler,
                analog(0x776, NumberType.UINT_16, 16.022 / 1000, -50));

        putLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeTurbine,
                analog(4501, NumberType.UINT_16, 1, 0));

        putLiveData(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg,
                analog(1011, NumberType.UINT_16, 1, 0));

        // Both job fields are already built here, because instance initialisers run before this
        // constructor body.
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);
    }

    @Override
    protected String getFaultCodesFileName() {
        return "D71N47A0";
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    private void putLiveData(MotorEcu.LiveDataRequest ldr, LiveDataSpecification lds) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, LIVE_READ_TMPL.format(lds.getAddr()), lds));
    }
}
