/*
 * Supplies live-data read commands and one live-data service function for the EHC_E65 unit on top
 * of D_EHC. A static initializer builds one LiveDataCommand per parameter into a class-wide map.
 * Each command is formatted from a template with the spec's address and raw byte count.
 * getEcuLiveDataCommands hands that same map to the base class. The map is complete once the class
 * is initialized, so it is ready before any constructor runs, the superclass constructor included.
 */
package pl.pw.edek.ecu.ehc;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_EHC;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class EHC_E65 extends D_EHC
{

    private static final CommandTemplate LD_SENSORS_TMPL = new CommandTemplate("82 38 F1 21 {A0}");
    private static final CommandTemplate LD_DIGITAL_TMPL = new CommandTemplate("86 38 F1 30 {A0} 01 00 00 00");

    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();
    static {
        // Both rear level sensors use the sensor template and address 0xC1 as SINT_8_OC values at
        // offsets 5 and 6, with m of 1 and c of 0.
        registerLiveData(EhcLiveDataParam.EhcLevelSensorRL
            , LD_SENSORS_TMPL, AnalogValueSpec.analog(0xC1, NumberType.SINT_8_OC, 5, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcLevelSensorRR
            , LD_SENSORS_TMPL, AnalogValueSpec.analog(0xC1, NumberType.SINT_8_OC, 6, 1d, 0d));

        // Each valve, drain and compressor state is its own UINT_8 read at offset 7; they differ
        // only in the addresses 0x11 to 0x14.
        registerLiveData(EhcLiveDataParam.EhcValveRL, LD_DIGITAL_TMPL, AnalogValueSpec.analog(0x11, NumberType.UINT_8, 7, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcValveRR, LD_DIGITAL_TMPL, AnalogValueSpec.analog(0x12, NumberType.UINT_8, 7, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcDrainValve, LD_DIGITAL_TMPL, AnalogValueSpec.analog(0x13, NumberType.UINT_8, 7, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcCompressor, LD_DIGITAL_TMPL, AnalogValueSpec.analog(0x14, NumberType.UINT_8, 7, 1d, 0d));
    }

    /**
     * This is an instance field, so it is built after super(adapter) returns and before the
     * constructor body registers it.
     */
    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
        .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorRL)
        .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorRR)
        .addRelatedDataRequests(EhcLiveDataParam.EhcCompressor)
        .addRelatedDataRequests(EhcLiveDataParam.EhcDrainValve)
            .addRelatedDataRequests(EhcLiveDataParam.EhcValveRL)
            .addRelatedDataRequests(EhcLiveDataParam.EhcValveRR)
        .build();

    public EHC_E65(CarAdapter adapter)
    {
        super(adapter);

        registerServiceFunction(SF_LIVE_DATA);
    }

    private static final void registerLiveData(EcuDataParameter parameter, CommandTemplate template
        , LiveDataSpecification specification)
    {
        byte[] cmd = template.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes());
        LD_CMDS.put(parameter, new LiveDataCommand(parameter, cmd, specification));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands()
    {
        return LD_CMDS;
    }

}
