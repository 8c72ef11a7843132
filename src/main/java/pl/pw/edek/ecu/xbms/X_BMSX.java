/*
 * Declares live-data reads for an engine ECU: a static initializer builds a command per requested
 * value from one shared template and each value's AnalogValueSpec, storing them in a class-wide
 * map that getEcuLiveDataCommands hands back. The superclass gets an FSeriesErrorMemoryHandler,
 * and hasDpf and hasNox both answer false.
 */
package pl.pw.edek.ecu.xbms;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.XbmsMotorcycle2Cyl;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.FSeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Xbms.
 */
public class X_BMSX extends MotorEcu implements XbmsMotorcycle2Cyl, FSeriesCbsHandler, FSeriesPmHandler {
	
    /**
     * Data offset applied by the four-argument analog helper and returned by getEcuLiveDataOffset.
     */
    private static final int DATA_OFFSET = 6;

    /**
     * One map for the whole class, populated only by loadLiveDataCommand during static
     * initialisation.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> LIVE_DATA_COMMANDS = new HashMap<>();
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");

    static {
        // Relies on the map and template above being initialised first, which textual order
        // ensures; VehicleSpeed at 0x6201 overrides the data offset with 10 and scales by 1/128.
        loadLiveDataCommand(LiveDataRequest.BatteryVoltage, analog(0xE142, NumberType.UINT_8, 0.1, 0));
        loadLiveDataCommand(LiveDataRequest.Rpm, analog(0x6203, NumberType.UINT_16, 0.25, 0));
        loadLiveDataCommand(LiveDataRequest.VehicleSpeed, analog(0x6201, NumberType.UINT_16, 10, 1 / 128.0, 0));
    }

    public X_BMSX(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());
    }

    private static final AnalogValueSpec analog(int addr, NumberType rawDataType, double factor, double offset) {
        return new AnalogValueSpec(addr, rawDataType, DATA_OFFSET, factor, offset);
    }

    private static final AnalogValueSpec analog(int addr, NumberType rawDataType, int dataOffset, double factor,
            double offset) {
        return new AnalogValueSpec(addr, rawDataType, dataOffset, factor, offset);
    }

    /**
     * Builds the request bytes by formatting the template with the address and the raw type's byte
     * count, then stores the command under its request.
     */
    private static final void loadLiveDataCommand(LiveDataRequest request, LiveDataSpecification spec) {
        LIVE_DATA_COMMANDS.put(request, new LiveDataCommand(request,
                LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LIVE_DATA_COMMANDS;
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
