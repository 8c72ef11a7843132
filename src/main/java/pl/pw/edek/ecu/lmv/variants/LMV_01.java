/*
 * Defines an LMV variant with two live readings and two service functions. A static map, filled
 * once at class load, pairs each LmvLiveDataParam with a read command from LD_READ_TMPL and the
 * spec that decodes its reply. getEcuLiveDataCommands hands that same map to G_LMV, and the
 * constructor registers two fixed command sequences.
 */
package pl.pw.edek.ecu.lmv.variants;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_LMV;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class LMV_01 extends G_LMV {
    private static final int DATA_OFFSET = 6;

    private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 19 F1 22 {A1} {A0}");
    private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("84 19 F1 31 01 {A1} {A0}");
    /**
     * Static and shared by all instances; it must be declared above the static block, since static
     * initializers run in textual order and the block would otherwise find it null.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    private static final int CALIBRATION_ANGLE_ADDR = 0x4007;
    private static final int OIL_MILEAGE_ADDR = 0x400A;

    static {
        // Scale is 1/64: a raw signed 16-bit reading of 128 gives 128 × 0.015625 = 2.0, and -64
        // gives -1.0.
        addLiveDataCommand(LmvLiveDataParam.CalibrationAngle, analog(CALIBRATION_ANGLE_ADDR, NumberType.SINT_16, 1.0F / (1 << 6), 0));
        addLiveDataCommand(LmvLiveDataParam.OilMileage, AnalogValueSpec.analog(OIL_MILEAGE_ADDR, NumberType.UINT_32, 26, 1.0, 0.0));
    }

    /**
     * The four commands go in the listed order, followed by a read of CalibrationAngle, with
     * delayMs set to 500.
     */
    final JobRequest SF_VTG_CALIBRATION = new JobRequest.Builder(Ecu.JobRequestType.SF_LMV_CALIBRATION)
            .addCmd(HexString.toBytes("83 19 F1 22 40 10"))
            .addCmd(HexString.toBytes("84 19 F1 31 01 F0 01"))
            .addCmd(HexString.toBytes("82 19 F1 11 01"))
            .addCmd(HexString.toBytes("84 19 F1 31 01 F0 00"))
            .addRelatedDataRequests(LmvLiveDataParam.CalibrationAngle)
            .delayMs(500)
            .build();
    final JobRequest SF_VTG_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_LMV_ADAPTATIONS_RESET)
            .addCmd(HexString.toBytes("84 19 F1 31 01 F0 03"))
            .addCmd(HexString.toBytes("82 19 F1 11 01"))
            .addRelatedDataRequests(LmvLiveDataParam.OilMileage)
            .delayMs(500)
            .build();

    public LMV_01(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_VTG_CALIBRATION);
        registerServiceFunction(SF_VTG_ADAPTATIONS_RESET);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LD_CMDS;
    }

    /**
     * Builds the read telegram from the spec's address and byte width; a parameter put in twice
     * keeps only the last command.
     */
    private static final void addLiveDataCommand(EcuDataParameter ecuDataSpec, LiveDataSpecification lds) {
        LD_CMDS.put(ecuDataSpec, new LiveDataCommand(ecuDataSpec,
                LD_READ_TMPL.format(lds.getAddr(), lds.getRawDataType().getNoOfBytes()), lds));
    }

    private static AnalogValueSpec analog(int addr, NumberType numberType, double multiplier, double offset) {
        return new AnalogValueSpec(addr, numberType, DATA_OFFSET, multiplier, offset);
    }
}
