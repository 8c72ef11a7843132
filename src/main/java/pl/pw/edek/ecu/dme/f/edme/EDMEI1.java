/*
 * Describes one engine control unit with a single service function, battery registration, built
 * from fixed bytes and registered per instance. It also holds a class-wide table of three
 * live-data reads, each made by filling one read template with the value's address and byte count.
 * Base-class code reaches that table and the response offset through the two overrides.
 */
package pl.pw.edek.ecu.dme.f.edme;

import static pl.pw.edek.interf.livedata.NumberType.UINT_16;
import static pl.pw.edek.interf.livedata.NumberType.UINT_8;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.RexPetrolEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class EDMEI1 extends MotorEcu implements RexPetrolEngine {

    /**
     * Passed to every spec built by analog() and returned by getEcuLiveDataOffset, so the specs
     * and the reported offset stay equal.
     */
    private static final int DATA_OFFSET = 6;
    /**
     * One map for the whole class, filled once by the static block; every instance returns this
     * same map.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * Built in the constructor from a fixed byte string, then handed to the base class by
     * registerServiceFunction.
     */
    final JobRequest SF_BATTERY_REGISTRATION;


    public EDMEI1(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());
        SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
                new byte[][]{HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00")});

        registerServiceFunction(SF_BATTERY_REGISTRATION);
    }

    private static AnalogValueSpec analog(int addr, NumberType numberType, double multiplier, double offset) {
        return new AnalogValueSpec(addr, numberType, DATA_OFFSET, multiplier, offset);
    }

    /**
     * Keys the command by its request and fills the template with the spec's address and raw byte
     * count; registering the same request twice replaces the earlier entry.
     */
    private static final void registerLiveDataCommand(MotorEcu.LiveDataRequest ld, LiveDataSpecification spec) {
        CD_CMDS.put(ld, new LiveDataCommand(
                ld,
                LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
                spec));
    }

    static {
        // Must stay below the CD_CMDS and LIVE_READ_TMPL declarations, because static initializers
        // run in text order and both must already exist here.
        registerLiveDataCommand(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x4105, UINT_16, 0.001221001221001221, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x4182, UINT_16, 0.0078125, 0));
        registerLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x180E, UINT_8, 1, 0));
    }


    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        return false;
    }
}
