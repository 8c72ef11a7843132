/*
 * Adds live-data reads and a manual height-control job to G_EHC. Class initialization fills a
 * shared map of LiveDataCommands, one per parameter, from a read template using each spec's
 * address and raw byte count; getEcuLiveDataCommands returns that map. Each instance then builds a
 * parametrized manual-control request from a write template, the address 0xDB77 and three
 * choice-valued parameters. That request is wrapped by energy-save-mode commands and registered
 * after the live-data job. Both jobs ask for the same six parameters.
 */
package pl.pw.edek.ecu.ehc.variant;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ehc.EhcLiveDataParam;
import pl.pw.edek.ecu.fseries.G_EHC;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class EHC_01 extends G_EHC
{

    private static final int DATA_OFEST = 0x06;
    private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 38 F1 22 {A1} {A0}");
    /**
     * Used only as the manual-control job's template, paired with address 0xDB77 in the
     * constructor.
     */
    private static final CommandTemplate COMP_CTRL_DIGITAL_TMPL
            = new CommandTemplate("89 38 F1 2E {A1} {A0} 00 {B0} 00 {C0} 00 {D0}");
    /**
     * Formatted twice in the constructor: with 1 for the command sent before manual control, and
     * with 0 for the clean-up command.
     */
    private static final CommandTemplate ENERGY_SAVE_MODE_TMPL = new CommandTemplate("85 38 F1 31 01 0F 0C {A0}");

    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    private final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
            .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorRL)
            .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorRR)
            .addRelatedDataRequests(EhcLiveDataParam.EhcCompressor)
            .addRelatedDataRequests(EhcLiveDataParam.EhcDrainValve)
            .addRelatedDataRequests(EhcLiveDataParam.EhcValveRL)
            .addRelatedDataRequests(EhcLiveDataParam.EhcValveRR)
            .build();

    /**
     * Maps the component codes 0xC1 to 0xC3 to display text taken from StringConstants.
     */
    private final LiveDataSpecification PARAM_SPEC_COMPONENT = new ChoiceValueSpec(
            NumberType.UINT_8,
            0x00,
            1d,
            0d,
            new ChoiceDataFormatter.Builder()
                    .add(0xC3, StringConstants.EHC_CONTROL_COMP_REAR_AXLE.getName())
                    .add(0xC2, StringConstants.EHC_CONTROL_COMP_RL.getName())
                    .add(0xC1, StringConstants.EHC_CONTROL_COMP_RR.getName())
                    .build());

    private final LiveDataSpecification PARAM_SPEC_CTRL_DIR = new ChoiceValueSpec(
            NumberType.UINT_8,
            0x00,
            1d,
            0d,
            new ChoiceDataFormatter.Builder()
                    .add(0x01, StringConstants.EHC_CONTROL_DIR_UP.getName())
                    .add(0x02, StringConstants.EHC_CONTROL_DIR_DN.getName())
                    .build());

    /**
     * Duration codes 0x02, 0x05, 0x0A, 0x1E and 0x3C are labelled 2, 5, 10, 30 and 60 seconds, so
     * each code equals its number of seconds.
     */
    private final LiveDataSpecification PARAM_SPEC_CTRL_DURATION = new ChoiceValueSpec(
            NumberType.UINT_8,
            0x00,
            1d,
            0d,
            new ChoiceDataFormatter.Builder()
                    .add(0x02, "2s")
                    .add(0x05, "5s")
                    .add(0x0A, "10s")
                    .add(0x1E, "30s")
                    .add(0x3C, "60s")
                    .build());

    private AnalogValueSpec PARAM_SPEC_CTRL_TIME = new AnalogValueSpec(NumberType.UINT_8, 0x00, 1d, 0d);

    private JobRequest SF_MANUAL_CONTROL;

    static {
        // Both rear level sensors come from address 0xDB71 as SINT_8_OC values at adjacent offsets
        // 6 and 7.
        registerLiveData(EhcLiveDataParam.EhcLevelSensorRL, new AnalogValueSpec(0xDB71, NumberType.SINT_8_OC, DATA_OFEST, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcLevelSensorRR, new AnalogValueSpec(0xDB71, NumberType.SINT_8_OC, DATA_OFEST + 1, 1d, 0d));

        // Unlike EHC2RR4, the valve, drain and compressor states here are read as UINT_16 values
        // at offset 6.
        registerLiveData(EhcLiveDataParam.EhcValveRL, analog(0x4011, NumberType.UINT_16, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcValveRR, analog(0x4012, NumberType.UINT_16, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcDrainValve, analog(0x4013, NumberType.UINT_16, 1d, 0d));
        registerLiveData(EhcLiveDataParam.EhcCompressor, analog(0x4014, NumberType.UINT_16, 1d, 0d));
    }

    public EHC_01(CarAdapter adapter)
    {
        super(adapter);

        // Built in the constructor body, after the spec fields it uses are set. The direction
        // bounds 1 and 2 and the component bounds 0xC1 and 0xC3 match the codes in their choice
        // specs.
        SF_MANUAL_CONTROL = new ParametrizedJobRequest.Builder(
                Ecu.JobRequestType.SF_EHC_MANUAL_CTRL,
                COMP_CTRL_DIGITAL_TMPL,
                0xDB77)
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlDirection, PARAM_SPEC_CTRL_DIR, 1, 2, 1))
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlRequestedDuration, PARAM_SPEC_CTRL_DURATION, 0, 60, 5))
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlComponent, PARAM_SPEC_COMPONENT, 0xC1, 0xC3, 0xC3))
                .beforeCmd(ENERGY_SAVE_MODE_TMPL.format(1))
                .cleanUpCmd(ENERGY_SAVE_MODE_TMPL.format(0))
                .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorRL)
                .addRelatedDataRequests(EhcLiveDataParam.EhcLevelSensorRR)
                .addRelatedDataRequests(EhcLiveDataParam.EhcCompressor)
                .addRelatedDataRequests(EhcLiveDataParam.EhcDrainValve)
                .addRelatedDataRequests(EhcLiveDataParam.EhcValveRL)
                .addRelatedDataRequests(EhcLiveDataParam.EhcValveRR)
                .build();

        registerServiceFunction(SF_LIVE_DATA);
        // Registered only after SF_MANUAL_CONTROL is assigned above, because the field stays null
        // until then.
        registerServiceFunction(SF_MANUAL_CONTROL);
    }

    private static void registerLiveData(EcuDataParameter parameter, LiveDataSpecification specification)
    {
        byte[] cmd = LD_READ_TMPL.format(specification.getAddr(), specification.getRawDataType().getNoOfBytes());
        LD_CMDS.put(parameter, new LiveDataCommand(parameter, cmd, specification));
    }

    /**
     * Pins every single-value spec to offset 6, so these reads differ only in address, type, m and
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
