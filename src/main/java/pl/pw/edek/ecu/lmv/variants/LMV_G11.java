/*
 * Defines an LMV variant whose service functions start a calibration routine and whose live data
 * polls that routine's status. Each routine address is used twice: with RUN_ROUTINE_TMPL_STR to
 * start the routine, and with RUN_ROUTINE_TMPL_RRR as the status read kept in the static LD_CMDS
 * map. A shared choice formatter turns the status byte into text, and each job names its status
 * parameter as related data.
 */
package pl.pw.edek.ecu.lmv.variants;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_LMV;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataFormatter;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class LMV_G11 extends G_LMV {
    private static final int DATA_OFFSET = 6;

    private static final CommandTemplate RUN_ROUTINE_TMPL_STR = new CommandTemplate("84 19 F1 31 01 {A1} {A0}");
    private static final CommandTemplate RUN_ROUTINE_TMPL_RRR = new CommandTemplate("84 19 F1 31 03 {A1} {A0}");
    /**
     * Shared by all instances and filled by the static block below; getEcuLiveDataCommands returns
     * this map itself. It must be declared above that block because static initializers run in
     * textual order.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    private static final int SF_LMV_WEAR_CALIBRATION_ADDR = 0xAA10;
    private static final int SF_LMV_INITIAL_CALIBRATION_ADDR = 0xAA11;

    /**
     * Maps the status byte to text; for example, a raw 0x04 reads as finished without error and
     * 0xFF as a wrong value.
     */
    private static final LiveDataFormatter CALIBRATION_STATUS_CHOICE_FORMATTER = new ChoiceDataFormatter.Builder()
            .add(0x00, StringConstants.LMV_CALIBRATION_ROUTINE_NOT_EXECUTED.getName())
            .add(0x01, StringConstants.LMV_CALIBRATION_ROUTINE_PENDING.getName())
            .add(0x02, StringConstants.LMV_CALIBRATION_ROUTINE_RUNNING.getName())
            .add(0x03, StringConstants.LMV_CALIBRATION_ROUTINE_FINISHED_WITH_ERROR.getName())
            .add(0x04, StringConstants.LMV_CALIBRATION_ROUTINE_FINISHED_WITHOUT_ERROR.getName())
            .add(0xFF, StringConstants.LMV_CALIBRATION_ROUTINE_WRONG_VALUE.getName())
            .build();

    static {
        // Both statuses are unsigned single bytes shown unscaled, since multiplier 1.0 and offset
        // 0.0 leave the raw value as it is.
        addLiveDataCommand(
                LmvLiveDataParam.WearCalibrationStatus,
                SF_LMV_WEAR_CALIBRATION_ADDR,
                new AnalogValueSpec(NumberType.UINT_8, 7, 1.0, 0.0, CALIBRATION_STATUS_CHOICE_FORMATTER));
        addLiveDataCommand(
                LmvLiveDataParam.InitialCalibrationStatus,
                SF_LMV_INITIAL_CALIBRATION_ADDR,
                new AnalogValueSpec(NumberType.UINT_8, 7, 1.0, 0.0, CALIBRATION_STATUS_CHOICE_FORMATTER));
    }

    /**
     * Built in the constructor rather than at declaration, and registered only after both exist.
     */
    private final JobRequest SF_LMV_WEAR_CALIBRATION;
    private final JobRequest SF_LMV_INITIAL_CALIBRATION;

    public LMV_G11(CarAdapter carAdapter) {
        super(carAdapter);

        SF_LMV_WEAR_CALIBRATION = new JobRequest.Builder(
                Ecu.JobRequestType.SF_LMV_WEAR_CALIBRATION,
                RUN_ROUTINE_TMPL_STR.format(SF_LMV_WEAR_CALIBRATION_ADDR))
                .addRelatedDataRequests(LmvLiveDataParam.WearCalibrationStatus)
                .build();

        SF_LMV_INITIAL_CALIBRATION = new JobRequest.Builder(
                Ecu.JobRequestType.SF_LMV_INITIAL_CALIBRATION,
                RUN_ROUTINE_TMPL_STR.format(SF_LMV_INITIAL_CALIBRATION_ADDR))
                .addRelatedDataRequests(LmvLiveDataParam.InitialCalibrationStatus)
                .build();



        registerServiceFunction(SF_LMV_WEAR_CALIBRATION);
        registerServiceFunction(SF_LMV_INITIAL_CALIBRATION);
    }

    /**
     * Each status read targets the same address as the routine its job starts, using the 31 03
     * template instead of 31 01; a repeated key replaces the earlier entry.
     */
    private static final void addLiveDataCommand(EcuDataParameter ecuDataSpec, int addr, LiveDataSpecification lds) {
        LD_CMDS.put(ecuDataSpec, new LiveDataCommand(ecuDataSpec, RUN_ROUTINE_TMPL_RRR.format(addr), lds));
    }

    private static AnalogValueSpec analog(int addr, int dataBytes, NumberType numberType, double multiplier, double offset) {
        return new AnalogValueSpec(addr, numberType, dataBytes, multiplier, offset);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LD_CMDS;
    }

    private static void ld(EcuDataParameter ecuDataSpec, LiveDataSpecification lds) {}
}
