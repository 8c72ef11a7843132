/*
 * Adds a MAF adaptation readout and reset, a throttle-body control job and further live-data
 * entries to the D71N47A0 base. The constructor copies the parent's commands into CD_CMDS before
 * overriding entries, and getEcuLiveDataCommands hands out that map. execute intercepts only the
 * MAF reset job: it reads the current adaptation bytes, patches one byte into a copy of the
 * registered reset command and sends it. Every other job goes to the parent.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D72N47B0 extends D71N47A0 {

    /**
     * Registered as a service function, but execute never sends this command as-is;
     * sfMafAdjustmentsReset sends a copy with byte 7 replaced.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6,
            HexString.toBytes("89 12 F1 30 AE 08 01 00 00 00 00 00"));
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(
            0xCD, NumberType.SINT_16, 6, 10.0 / 1000, 0);
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    /**
     * Control job over address 0xCD with one ControlValueRequestedPct parameter given 5, 95 and
     * 10. Its cleanup command is built from COMP_CTRL_END_TMPL for the same address, with a
     * cleanup delay of 20_000 ms, that is 20 s.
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

    public D72N47B0(CarAdapter carAdapter) {
        super(carAdapter);

        CD_CMDS.putAll(super.getEcuLiveDataCommands());

        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);
        // Both adaptations use the same readout request. The idle spec uses 8 and the load spec
        // 10, two apart, which is the width of one SINT_16.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, "83 12 F1 30 AE 01", new AnalogValueSpec(NumberType.SINT_16,8, 0.000122d, 0));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, "83 12 F1 30 AE 01", new AnalogValueSpec(NumberType.SINT_16,10, 0.000122d, 0));

        // Lambda1 and Lambda2 read the adjacent addresses 0xA2C and 0xA2D with factor 1d/1000d =
        // 0.001.
        putLiveData(MotorEcu.LiveDataRequest.Lambda1, analog(0xA2C, NumberType.UINT_16, 1d/1000d, 0));
        putLiveData(MotorEcu.LiveDataRequest.Lambda2, analog(0xA2D, NumberType.UINT_16, 1d/1000d, 0));

        // 122d/1000000d = 0.000122, the same factor as the MAF adaptation specs.
        putLiveData(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x10E, NumberType.UINT_16, 122d/ 1000000d, 0));
        putLiveData(MotorEcu.LiveDataRequest.LambdaVoltage2, analog(0x112, NumberType.UINT_16, 122d/ 1000000d, 0));

        // GAS_TEMP
        putLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempAfterEgrCooler,
                analog(0x776, NumberType.UINT_16, 16.022 / 1000, -50));

        putLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeTurbine,
                analog(4501, NumberType.UINT_16, 1, 0));

        putLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected,
                analog(1060, NumberType.UINT_16, 0.045777, -1000));

        // 1*1.907/1000 = 0.001907, the same factor D73N47A0 uses for FuelLevel.
        putLiveData(MotorEcu.LiveDataRequest.FuelLevel,
                analog(900, NumberType.UINT_16, 1*1.907/1000, 0));

        putLiveData(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg,
                analog(1011, NumberType.UINT_16, 1, 0));
    }

    @Override
    public JobResult execute(Ecu.JobRequestType job, double... parameters) throws IOException, EcuException {
        // Only the MAF reset is handled here, and its parameters are ignored. All other job types,
        // including throttle-body control, go to the parent.
        if (Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET.equals(job))
            return sfMafAdjustmentsReset();
        return super.execute(job, parameters);
    }

    private JobResult sfMafAdjustmentsReset() throws IOException, EcuException {
        // Same bytes as the registered MAF adaptation requests, so the reset is built from the
        // current adaptation readout.
        byte[] request = HexString.toBytes("83 12 F1 30 AE 01");

        byte[] resp = adapter.sendReceive(request, 12);
        // Copying keeps the write to index 7 off the array getCmd() returned, so the registered
        // job's command stays unchanged between calls. A readout shorter than 8 bytes throws
        // ArrayIndexOutOfBoundsException before anything is sent.
        byte[] cmd = Arrays.copyOf(SF_MAF_ADAPTATIONS_RESET.getCmd(), SF_MAF_ADAPTATIONS_RESET.getCmd().length);
        // byte 7 of the reset command is taken over from the current adaptation readout
        cmd[7] = resp[7];
        byte[] resp2 = adapter.sendReceive(cmd, 6);

        // Status is always OK with an empty message once both exchanges return. resp2 is passed as
        // the response, and the first readout is not included.
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "", cmd, resp2);
    }

    private void putLiveData(MotorEcu.LiveDataRequest ldr, LiveDataSpecification lds) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, LIVE_READ_TMPL.format(lds.getAddr()), lds));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }
}
