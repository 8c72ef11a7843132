/*
 * Extends D73N57B0 with glow-plug, transmission-oil and throttle-position live data and a
 * throttle-body control job. Fault codes are read from the D73N57B0 file name.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * N57 Diesel.
 */
public class D73N57C0 extends D73N57B0 {

    /**
     * Static; its address 0xCD is used for both the control command and its cleanup command.
     */
    private final static LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(
            0xCD, NumberType.SINT_16, 6, 10.0 / 1000, 0);

    private final JobRequest SF_THROTTLE_BODY_CTRL =
            new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
                    COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
                    .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                            THROTTLE_BODY_CONTROL_SPEC, 5, 95,  10))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
                    .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
                    .setCleanUpAfterMs(20_000)
                    .cleanOmissionAllowed(true)
                    .build();

    public D73N57C0(CarAdapter carAdapter) {
        super(carAdapter);

        // Address 0x1609 with factor 1d/10 = 0.1, as in D73N57D0.
        ld(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x1609, NumberType.UINT_16, 1d/10, 0));
        // UINT_8 reads a single byte; the offset argument is -40.
        ld(MotorEcu.LiveDataRequest.TransmissionOilTemp, analog(0xEA7, NumberType.UINT_8, 1, -40));

        // 2850 is decimal, and 1.526 / 1000 = 0.001526. This is the related data named by the
        // control job registered below.
        ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(2850, NumberType.UINT_16, 1.526 / 1000, 0));

        registerServiceFunction(SF_THROTTLE_BODY_CTRL);
    }

    @Override
    protected String getFaultCodesFileName() {
        return "D73N57B0";
    }

}
