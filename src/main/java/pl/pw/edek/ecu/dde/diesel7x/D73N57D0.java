/*
 * Adds a MAF adaptation reset with its idle and load readouts to D73N57B0, plus glow-plug and
 * throttle-position live data. Fault codes come from the D73N57B0 file name.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * N57 Diesel.
 */
public class D73N57D0 extends D73N57B0 {

    /**
     * Package-private. It passes 6 as D72N47B0 does, and links both MAF adaptations, idle and
     * load, as related data of the reset.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(
            Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6, HexString.toBytes("89 12 F1 30 AE 08 01 00 00 00 00 00"))
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad)
            .build();

    public D73N57D0(CarAdapter carAdapter) {
        super(carAdapter);

        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);

        // Both values come from one request, load at 10 and idle at 8, with factor 0.000122,
        // matching D72N47B0.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad, "83 12 F1 30 AE 01", new AnalogValueSpec(NumberType.SINT_16, 10, 0.000122d, 0));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, "83 12 F1 30 AE 01", new AnalogValueSpec(NumberType.SINT_16, 8, 0.000122d, 0));

        ld(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x1609, NumberType.UINT_16, 1d/10, 0));

        ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(2850, NumberType.UINT_16, 1.526 / 1000, 0));
    }

    @Override
    protected String getFaultCodesFileName() {
        return "D73N57B0";
    }

}
