/*
 * Driver built on D50M57A0 for an eight-cylinder engine, adding a mileage reading and one
 * Cylinder<n>AdjAmtMgStk reading per cylinder to the parent's live-data commands. The constructor
 * copies the parent's command map into a private map and then adds or replaces entries keyed by
 * request. getEcuLiveDataCommands returns the merged map, and getNoOfCylinders and hasDpf return
 * fixed values.
 */
package pl.pw.edek.ecu.dde.d5x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.M67DieselEngine;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D51MM670 extends D50M57A0 implements M67DieselEngine {
    /**
     * Assigned after super(adapter) returns and filled only in the constructor body.
     */
    private final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    public D51MM670(final CarAdapter adapter) {
        super(adapter);
        // Calls super explicitly because the override returns this map; copying first lets the
        // entries below replace parent ones.
        CD_CMDS.putAll(super.getEcuLiveDataCommands());
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Mileage, analog(0x9a, NumberType.UINT_16, 8.0, 0.0));
        // Cylinders 1 to 6 read the consecutive addresses 0xa7 to 0xac with the same type, scale
        // and offset, so only the address differs.
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0xa7, NumberType.UINT_16, 0.003052, -100.0));
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0xa8, NumberType.UINT_16, 0.003052, -100.0));
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0xa9, NumberType.UINT_16, 0.003052, -100.0));
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0xaa, NumberType.UINT_16, 0.003052, -100.0));
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0xab, NumberType.UINT_16, 0.003052, -100.0));
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0xac, NumberType.UINT_16, 0.003052, -100.0));
        // Cylinders 7 and 8 leave that run and read 0xda and 0xdb; the eight entries line up with
        // getNoOfCylinders returning 8.
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Cylinder7AdjAmtMgStk, analog(0xda, NumberType.UINT_16, 0.003052, -100.0));
        addLiveDataFromAddr(MotorEcu.LiveDataRequest.Cylinder8AdjAmtMgStk, analog(0xdb, NumberType.UINT_16, 0.003052, -100.0));
    }

    private void addLiveDataCommand(final MotorEcu.LiveDataRequest request, final String command,
            final LiveDataSpecification specification) {
        CD_CMDS.put(request, new LiveDataCommand(request, command, specification));
    }

    private void addLiveDataFromAddr(final MotorEcu.LiveDataRequest request, final LiveDataSpecification specification) {
        // The command text is LIVE_READ_TMPL formatted with the spec's address, and the entry is
        // keyed by request.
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
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        final byte[] request = HexString.toBytes("84 12 F1 31 24 4E 20");
        final byte[] response = adapter.sendReceive(request, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
    }

    @Override
    public int getNoOfCylinders() {
        return 8;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }
}
