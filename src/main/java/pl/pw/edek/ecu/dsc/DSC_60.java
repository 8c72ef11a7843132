/*
 * Builds a class-wide table of live-data read commands for four wheel speeds and a steering angle,
 * plus two job requests: one naming those five parameters and a reset made of two fixed command
 * frames. Each constructor registers both requests. The static block fills the table once at class
 * load by formatting LD_READ_TMPL with each spec's address and raw byte count.
 * getEcuLiveDataCommands returns that shared table to D_DSC.
 */
package pl.pw.edek.ecu.dsc;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_DSC;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.cbs.ESeriesDscCbs3Handler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class DSC_60 extends D_DSC implements ESeriesDscCbs3Handler {

    protected static final CommandTemplate LD_READ_TMPL = new CommandTemplate("82 29 F1 21 {A0}");

    private static final byte[] CMD_DIAGNOSE_MODE = HexString.toBytes("83 29 F1 10 87 05");
    private static final byte[] CMD_RPA_RESTET = HexString.toBytes("83 29 F1 3B 05 01");

    /**
     * Must precede the static block, because static initializers run top to bottom and ld writes
     * into this map. Every instance shares it.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

    private static void ld(EcuDataParameter param, LiveDataSpecification spec) {
        LD_CMDS.put(param, new LiveDataCommand(param,
                LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    /**
     * Swaps argument order, since AnalogValueSpec expects the number type before the address.
     */
    private static AnalogValueSpec analog(int group, int address, NumberType numberType, double factor, double offset) {
        return new AnalogValueSpec(group, numberType, address, factor, offset);
    }

    static {
        // Each UINT_16_LE value spans two bytes, so the wheel-speed addresses step by two: 5, 7,
        // 9, 11.
        ld(DscLiveDataParam.WheelSpeedFL, analog(1, 5, NumberType.UINT_16_LE, 0.05625000381475548, 0));
        ld(DscLiveDataParam.WheelSpeedFR, analog(1, 7, NumberType.UINT_16_LE, 0.05625000381475548, 0));
        ld(DscLiveDataParam.WheelSpeedRL, analog(1, 9, NumberType.UINT_16_LE, 0.05625000381475548, 0));
        ld(DscLiveDataParam.WheelSpeedRR, analog(1, 11, NumberType.UINT_16_LE, 0.05625000381475548, 0));

        // Read as a signed 16-bit little-endian value in group 4, while the wheel speeds are
        // unsigned and sit in group 1.
        ld(DscLiveDataParam.SteeringAngle, analog(4, 14, NumberType.SINT_16_LE, 0.043950010681478316, 0));
    }

    private static final JobRequest SF_RPA_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_RPA_RESET)
            .addCmd(CMD_DIAGNOSE_MODE)
            .addCmd(CMD_RPA_RESTET)
            .build();

    /**
     * Lists the same five parameters as the static block, steering angle included, so each one has
     * a matching entry in LD_CMDS.
     */
    final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
            .addRelatedDataRequests(DscLiveDataParam.WheelSpeedFL)
            .addRelatedDataRequests(DscLiveDataParam.WheelSpeedFR)
            .addRelatedDataRequests(DscLiveDataParam.WheelSpeedRL)
            .addRelatedDataRequests(DscLiveDataParam.WheelSpeedRR)
            .addRelatedDataRequests(DscLiveDataParam.SteeringAngle)
            .build();

    public DSC_60(CarAdapter carAdapter) {
        super(carAdapter);
        registerServiceFunction(SF_LIVE_DATA);
        registerServiceFunction(SF_RPA_RESET);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LD_CMDS;
    }
}
