/*
 * Defines live-data reads for a four-corner height-control unit on top of G_EHC. The static
 * initializer fills a class-wide map with one LiveDataCommand per parameter. Each command is built
 * from a single read template plus the spec's address and raw byte count. getEcuLiveDataCommands
 * returns that shared map, and the constructor registers one live-data job asking for all ten
 * parameters.
 */
package pl.pw.edek.ecu.ehc.variant;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ehc.EhcLiveDataParam;
import pl.pw.edek.ecu.fseries.G_EHC;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class EHC2RR4 extends G_EHC
{

    /**
     * This offset goes to every spec here; the level sensors add 2, 4 and 6 to it for their later
     * fields.
     */
    private static final int DATA_OFEST = 0x06;
    private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 38 F1 22 {A1} {A0}");

    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    static {
        // All four level sensors come from address 0xDB69 as SINT_16 fields at offsets 6, 8, 10
        // and 12, each with m of 0.125. Each entry reads its own two-byte slot of the same
        // address.
        registerLiveData(EhcLiveDataParam.EhcLevelSensorFL, new AnalogValueSpec(0xDB69, NumberType.SINT_16, DATA_OFEST, 0.125d, 0d));
        registerLiveData(EhcLiveDataParam.EhcLevelSensorFR, new AnalogValueSpec(0xDB69, NumberType.SINT_16, DATA_OFEST+2, 0.125d, 0d));
        registerLiveData(EhcLiveDataParam.EhcLevelSensorRL, new AnalogValueSpec(0xDB69, NumberType.SINT_16, DATA_OFEST+4, 0.125d, 0d));
        registerLiveData(EhcLiveDataParam.EhcLevelSensorRR, new AnalogValueSpec(0xDB69, NumberType.SINT_16, DATA_OFEST+6, 0.125d, 0d));

        // Valve, drain and compressor states go through the analog helper, so each is a separate
        // UINT_8 read at the fixed offset 6 with m of 1 and c of 0.
        registerLiveData(EhcLiveDataParam.EhcValveFL, analog(0x4018, NumberType.UINT_8, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcValveFR, analog(0x4019, NumberType.UINT_8, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcValveRL, analog(0x4011, NumberType.UINT_8, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcValveRR, analog(0x4012, NumberType.UINT_8, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcDrainValve, analog(0x4013, NumberType.UINT_8, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcCompressor, analog(0x4014, NumberType.UINT_8, 1d, 0d));
    }

    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
        .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorFL)
        .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorFR)
        .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorRL)
        .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorRR)
        .addRelatedDataRequests(EhcLiveDataParam.EhcCompressor)
        .addRelatedDataRequests(EhcLiveDataParam.EhcDrainValve)
        .addRelatedDataRequests(EhcLiveDataParam.EhcValveFL)
        .addRelatedDataRequests(EhcLiveDataParam.EhcValveFR)
        .addRelatedDataRequests(EhcLiveDataParam.EhcValveRL)
        .addRelatedDataRequests(EhcLiveDataParam.EhcValveRR)
        .build();

    public EHC2RR4(CarAdapter adapter)
    {
        super(adapter);

        registerServiceFunction(SF_LIVE_DATA);
    }

    private static final void registerLiveData(EcuDataParameter parameter, LiveDataSpecification specification)
    {
        byte[] cmd = LD_READ_TMPL.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes());
        LD_CMDS.put(parameter, new LiveDataCommand(parameter, cmd, specification));
    }

    /**
     * Pins the data offset to DATA_OFEST, so single-value reads vary only by address, type, m and
     * c.
     */
    private static AnalogValueSpec analog(int address, NumberType rawDataType, double m, double c)
    {
        return new AnalogValueSpec(address, rawDataType, DATA_OFEST, m, c);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands()
    {
        return LD_CMDS;
    }

}
