/*
 * Extends the D50M57B1 driver for a variant that reports hasDpf() as true. It adds DPF live-data
 * readings, registers a DPF adaptation reset made of a fixed command sequence, and answers
 * dpfRegenRequest with a single raw exchange. The constructor copies the parent's live-data
 * commands into a private map, then adds or replaces entries keyed by request, and
 * getEcuLiveDataCommands returns that merged map.
 */
package pl.pw.edek.ecu.dde.d5x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D50M57E1 extends D50M57B1 {
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    /**
     * Thirteen raw commands are added in this order, followed by a 500 ms delay setting. The
     * constructor registers the built request as a service function.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString.toBytes("87 12 F1 2E 01 42 00 00 13 88"))
            .addCmd(HexString.toBytes("87 12 F1 2E 01 03 00 00 00 00"))
            .addCmd(HexString.toBytes("85 12 F1 2E 01 01 00 00"))
            .addCmd(HexString.toBytes("85 12 F1 2E 01 04 00 00"))
            .addCmd(HexString.toBytes("87 12 F1 2E 01 08 00 00 00 00"))
            .addCmd(HexString.toBytes("87 12 F1 2E 01 05 00 00 00 00"))
            .addCmd(HexString.toBytes("87 12 F1 2E 01 02 00 00 00 00"))
            .addCmd(HexString.toBytes("86 12 F1 31 20 00 00 00 00"))
            .addCmd(HexString.toBytes("84 12 F1 31 22 00 00"))
            .addCmd(HexString.toBytes("84 12 F1 31 24 00 00"))
            .addCmd(HexString.toBytes("86 12 F1 31 25 00 00 00 00"))
            .addCmd(HexString.toBytes("86 12 F1 31 26 50 00 00 00"))
            .addCmd(HexString.toBytes("86 12 F1 31 27 00 00 00 00"))
            .delayMs(500)
            .build();

    public D50M57E1(final CarAdapter adapter) {
        super(adapter);
        // Calls super explicitly because the override returns this map, and copying first lets the
        // later puts replace parent entries.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());
        // Equivalent to analog(...), which only wraps this constructor.
        addAnalogLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempDpf, new AnalogValueSpec(0xa3, NumberType.UINT_16, 0.016787, -50.13844));
        // The addresses written in decimal here and below (108, 104, 112, 222, 221) sit among hex
        // ones; for example, 108 is 0x6C.
        addAnalogLiveData(MotorEcu.LiveDataRequest.DpfAshMass, analog(108, NumberType.UINT_16, 0.01, 0.0));
        addAnalogLiveData(MotorEcu.LiveDataRequest.DpfSootMass, analog(104, NumberType.UINT_16, 0.01, 0.0));
        // The flag readings use BooleanValueSpec with different matchers: the range 1 to 6 here,
        // the range 1 to 255 for the lock, and the single value 6 for the interruption.
        addAnalogLiveData(MotorEcu.LiveDataRequest.DpfRegenerationRequested,
                new BooleanValueSpec(112, NumberType.UINT_16, 5, BooleanValueSpec.rangeMatch(1, 6)));
        addAnalogLiveData(MotorEcu.LiveDataRequest.DpfRegenerationLocked,
                new BooleanValueSpec(222, NumberType.UINT_16, 5, BooleanValueSpec.rangeMatch(1, 255)));
        addAnalogLiveData(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted,
                new BooleanValueSpec(221, NumberType.UINT_16, 5, BooleanValueSpec.exactMatch(6)));
        addAnalogLiveData(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x54, NumberType.UINT_16, 0.125002, 0.0));
        addAnalogLiveData(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x53, NumberType.UINT_16, 1.0, 0.0));
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        final byte[] request = HexString.toBytes("84 12 F1 31 24 4E 20");
        final byte[] response = adapter.sendReceive(request, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
    }

    private void addLiveDataCommand(final MotorEcu.LiveDataRequest request, final String command,
            final LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, command, specification));
    }

    /**
     * Takes any LiveDataSpecification, Boolean ones included; the command text is LIVE_READ_TMPL
     * formatted with the spec's address.
     */
    private void addAnalogLiveData(final MotorEcu.LiveDataRequest request, final LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, LIVE_READ_TMPL.format(specification.getAddr()), specification));
    }

    private static AnalogValueSpec analog(final int addr, final NumberType type, final double scale, final double offset) {
        return new AnalogValueSpec(addr, type, scale, offset);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    protected String getFaultCodesFileName() {
        return "D50M57B1";
    }

    @Override
    public boolean hasDpf() {
        return true;
    }
}
