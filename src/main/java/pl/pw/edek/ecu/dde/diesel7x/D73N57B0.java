/*
 * Maps engine data requests to request frames for one diesel ECU and builds the service jobs it
 * offers: adaptation writes and resets, component actuation with an end command, and DPF status
 * and regeneration calls. A static initializer fills one map shared by all instances. The map
 * pairs each live-data parameter with a command made by formatting the live read template with
 * that parameter's spec address, and the superclass gets it through getEcuLiveDataCommands. Each
 * instance builds its JobRequest fields before the constructor body runs, then registers them with
 * the adaptation specs. Adaptation reads are formatted by address width, while the DPF methods
 * send fixed frames straight through the adapter.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.N57DieselEngine;
import pl.pw.edek.interf.DpfStatusJobResult;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * The templates, specs and live-data map are static and shared by every instance, whereas the
 * JobRequest fields are built again for each instance and registered by its constructor.
 */
public class D73N57B0
        extends MotorEcuDiesel
        implements N57DieselEngine, ESeriesDDELiveDataBlockAdapter, ESeriesCbsHandler, ESeriesPmHandler {
    /**
     * Declared above the static block that calls ld, so it is already set when each live-data
     * command is formatted. Java runs static initializers in textual order, and if this field
     * moved below the block, ld would meet null and throw NullPointerException.
     */
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("84 12 F1 2C 10 {A1} {A0}");
    /**
     * Chosen by formatAdaptationCommand only for addresses above 0xff, and formatted from that
     * single address argument.
     */
    private static final CommandTemplate ADAPT_READ_2BYTE_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    /**
     * Returned by getAdaptationReadTemplate for the one-byte adaptation addresses, such as 0xa3,
     * 0xa4, 0xae and 0xaf registered in the constructor.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 30 {A0} 01");
    /**
     * Used by SF_EGR_ADAPTATIONS_SET and SF_IDLE_SPEED_ADJUST with their spec address; the two
     * literal MAF reset frames follow the same byte layout with fixed values.
     */
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("85 12 F1 30 {A0} 08 {B1} {B0}");
    /**
     * Used only by SF_DPF_PRS_SENS_ADAPT_SET, whose two parameters fill the B and C placeholder
     * pairs after the address.
     */
    private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");

    // Component control templates
    protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("85 12 F1 30 {A0} 07 {B1} {B0}");
    /**
     * Every component control job formats this end frame with the same address it passes to
     * COMP_CTRL_TMPL, so the end frame targets the component that was driven; keep both addresses
     * in step when editing a job.
     */
    protected static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    // Adaptations
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC =
            new AnalogValueSpec(0xa4, NumberType.SINT_16, 6, 0.00012207, 0.);
    /**
     * Shared by SF_IDLE_SPEED_ADJUST, which takes its address and parameter encoding from it, and
     * by the adaptation read registered in the constructor, so a change here moves both the write
     * and the read-back.
     */
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC =
            new AnalogValueSpec(0xa3, NumberType.SINT_16, 6, 0.5, 0.);

    // Component control parameters
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC =
            new AnalogValueSpec(0xca, NumberType.SINT_16, 6, 0.01, 0.);
    /**
     * Each control spec supplies both the address given to COMP_CTRL_TMPL and COMP_CTRL_END_TMPL
     * and the encoding of its job's parameter.
     */
    private static final LiveDataSpecification AIR_INLET_FLAP_CTRL_REQ_SPEC =
            new AnalogValueSpec(0xd5, NumberType.SINT_16, 6, 0.01, 0.);
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC =
            new AnalogValueSpec(0xc2, NumberType.SINT_16, 6, 0.0122, 0.);
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC =
            new AnalogValueSpec(0xce, NumberType.SINT_16, 6, 0.01220703125, 0.);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC =
            new AnalogValueSpec(0xc8, NumberType.SINT_16, 6, 0.01220703125, 0.);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC =
            new AnalogValueSpec(0xc7, NumberType.SINT_16, 6, 0.01220703125, 0.);
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC =
            new AnalogValueSpec(0xcd, NumberType.SINT_16, 6, 0.01, 0.);

    // DPF
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC =
            new AnalogValueSpec(0x107, NumberType.SINT_16, 6, 1., 0.);
    /**
     * Shares address 0x107 with sensor 1 and differs only in the third constructor argument, 8
     * instead of 6. SF_DPF_PRS_SENS_ADAPT_SET takes its single address from sensor 1's spec.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC =
            new AnalogValueSpec(0x107, NumberType.SINT_16, 8, 1., 0.);

    /**
     * Filled only through ld and never cleared. It must stay declared above the static block, or
     * ld would call put on null during class initialization.
     */
    private static Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    static {
        // Built with the constructor directly rather than through analog, which passes the same
        // four arguments to it, so the resulting spec is the same.
        ld(MotorEcu.LiveDataRequest.BatteryVoltage, new AnalogValueSpec(0x12c, NumberType.UINT_16, 0.000389105, 0.));
        ld(MotorEcu.LiveDataRequest.Rpm, analog(0x1881, NumberType.UINT_16, 0.5, 0.));
        ld(MotorEcu.LiveDataRequest.Mileage, analog(0x5dd, NumberType.UINT_32, 1, 0.));
        ld(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x5, NumberType.UINT_8, 1., -40.));

        ld(MotorEcu.LiveDataRequest.AirMassActual, analog(0x709, NumberType.UINT_16, 0.024414, 0.));
        ld(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x708, NumberType.UINT_16, 0.1, 0.));
        ld(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x79e, NumberType.UINT_16, 0.030518, 0.));
        ld(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x76d, NumberType.UINT_16, 0.091554, 0.));
        ld(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x1f4, NumberType.UINT_16, 0.091554, 0.));
        ld(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x672, NumberType.UINT_16, 0.045777, 0.));
        ld(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x641, NumberType.UINT_16, 0.045777, 0.));

        ld(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x41e, NumberType.UINT_16, 0.031281, -50.));
        ld(MotorEcu.LiveDataRequest.ExhaustGasTempDpf, analog(0x41b, NumberType.UINT_16, 0.031281, -50.));

        // DPF
        ld(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x3e9, NumberType.UINT_16, 0.015259, 0.));
        ld(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x3ea, NumberType.UINT_16, 0.015259, 0.));
        ld(MotorEcu.LiveDataRequest.DpfSootMassSimulated, analog(0x3ed, NumberType.UINT_16, 0.01, 0.));
        // Boolean specs go into the same map as the analog ones, so they are requested with the
        // same live read template. They pass an extra third argument and a matcher in place of
        // scale and offset.
        ld(
                MotorEcu.LiveDataRequest.DpfRegenerationRequested,
                new BooleanValueSpec(0x404, NumberType.UINT_8, 5,
                        BooleanValueSpec.exactMatch(0x6))
        );
        ld(
                MotorEcu.LiveDataRequest.DpfRegenerationActive,
                new BooleanValueSpec(0x5aa, NumberType.UINT_32, 5,
                        BooleanValueSpec.maskMatch(0x2))
        );
        ld(
                MotorEcu.LiveDataRequest.DpfRegenerationLocked,
                new BooleanValueSpec(0x3ee, NumberType.UINT_8, 5,
                        BooleanValueSpec.rangeMatch(0x1, 0xff))
        );
        ld(
                MotorEcu.LiveDataRequest.DpfRegenerationInterrupted,
                new BooleanValueSpec(0x3ec, NumberType.UINT_16, 5,
                        BooleanValueSpec.byteMatch(0x6, 0x00))
        );
        ld(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected, analog(0x424, NumberType.UINT_16, 0.045777, -1000.));
        ld(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x426, NumberType.UINT_16, 0.045777, -1000.));
        ld(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured, analog(0x42a, NumberType.UINT_16, 0.045777, -1000.));
        ld(MotorEcu.LiveDataRequest.DpfDiffPressureOffset, analog(0x428, NumberType.UINT_16, 0.030518, -1000.));
        ld(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x432, NumberType.UINT_16, 0.1, 0.));
        ld(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x3eb, NumberType.UINT_32, 0.001, 0.)); // wartość [km]
        ld(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg, analog(0x3f3, NumberType.UINT_16, 1, 0.)); // wartość [km]
        ld(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, analog(0xba4, NumberType.UINT_16, 10, 0.)); // wartość [km]

        ld(MotorEcu.LiveDataRequest.OilTemperature, analog(0x458, NumberType.UINT_16, 0.01, -100));
        ld(MotorEcu.LiveDataRequest.OilTemperature2, analog(0x1ba, NumberType.UINT_16, 0.005417, -100)); // wartość [°C]
        ld(MotorEcu.LiveDataRequest.Lambda1, analog(0xa2c, NumberType.UINT_16, 0.001, 0));
        ld(MotorEcu.LiveDataRequest.Lambda2, analog(0xa2d, NumberType.UINT_16, 0.001, 0));
        ld(MotorEcu.LiveDataRequest.AirTemperature, analog(0x772, NumberType.UINT_16, 0.1, -273.14));
        ld(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0xfd2, NumberType.UINT_16, 0.1, -273.14));
        ld(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x76f, NumberType.UINT_16, 0.01, -100));
        ld(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x76f, NumberType.UINT_16, 0.01, -100));
        ld(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0xb40, NumberType.UINT_16, 0.004578, 0.));
        ld(MotorEcu.LiveDataRequest.EgrActuator, analog(0xbb9, NumberType.UINT_16, 0.001526, 0.));
        ld(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x802, NumberType.UINT_16, 0.001526, 0.));
        ld(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0xbeb, NumberType.UINT_16, 0.001526, 0.));

        ld(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x500, NumberType.UINT_16, 0.003052, -100.));
        ld(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x502, NumberType.UINT_16, 0.003052, -100.));

        ld(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x385, NumberType.UINT_16, 0.01, -50));
        ld(MotorEcu.LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x407, NumberType.UINT_16, 1, 0.));
        ld(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x1609, NumberType.UINT_16, 1, 0.)); // [A]
        ld(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x1b1, NumberType.UINT_16, 0.003052, 0.)); // wartość [%]
        ld(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x162, NumberType.UINT_16, 0.012207, 0.));
        ld(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x4b1, NumberType.UINT_16, 0.038148, 0.));
        ld(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x4b2, NumberType.UINT_16, 0.038148, 0.));
        ld(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0x4ce, NumberType.UINT_16, 0.003052, -100.));

        ld(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x10e, NumberType.UINT_16, 0.000122, 0));
        ld(MotorEcu.LiveDataRequest.FuelLevel, analog(0xd16, NumberType.UINT_16, 0.01, 0));
        ld(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0xc1c, NumberType.UINT_16, 0.030518, 0));
        ld(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x2dc, NumberType.UINT_16, 1, 0));
        ld(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x321, NumberType.UINT_16, 0.003891, 0)); // [%]
        ld(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x1b2, NumberType.UINT_16, -0.080, 200.)); // [A]
        ld(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x1bc, NumberType.UINT_8, 1, 0)); // [A]

        ld(MotorEcu.LiveDataRequest.TorqueActual, analog(0x7d1, NumberType.UINT_16, 0.114443, -2500.)); // [Nm]
        ld(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x6cd, NumberType.UINT_16, 0.114443, -2500.)); // [Nm]
        ld(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x7d0, NumberType.UINT_16, 0.114443, -2500.)); // [Nm]

        // Written as 1./3600 so the division is done in floating point; 1/3600 would be integer
        // division, giving a scale of 0.
        ld(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0xaf0, NumberType.UINT_32, 1./3600, 0));
        ld(MotorEcu.LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(0x776, NumberType.UINT_16, 0.016022, -50));
        ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x4bf6, NumberType.UINT_16, 0.001526, 0));
        ld(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4c, NumberType.UINT_8, 0.392157, 0));
        ld(MotorEcu.LiveDataRequest.AirInletFlapActivationPct, analog(0xd7b, NumberType.UINT_16, 0.01, 0));

        // Oil level [mm]
        ld(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x44f, NumberType.UINT_8, 0.292969, 0));
        ld(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x44d, NumberType.UINT_8, 0.292969, 0));

        ld(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0xea6, NumberType.UINT_8, 1, 0));
        ld(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x9c4, NumberType.UINT_16, 0.001526, 0));
        ld(MotorEcu.LiveDataRequest.FuelQuantityControlValve, analog(0x1c4, NumberType.UINT_16, 0.001526, 0));
        ld(MotorEcu.LiveDataRequest.RailPressureValveControl, analog(0x25b, NumberType.UINT_16, 0.001526, 0));

        // The six cylinder entries use consecutive addresses with identical scaling, so cylinder n
        // reads 0x149c + n - 1; for example, cylinder 4 reads 0x149f.
        ld(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x149c, NumberType.UINT_16, 0.003052, -100));
        ld(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x149d, NumberType.UINT_16, 0.003052, -100));
        ld(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x149e, NumberType.UINT_16, 0.003052, -100));
        ld(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x149f, NumberType.UINT_16, 0.003052, -100));
        ld(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x14a0, NumberType.UINT_16, 0.003052, -100));
        ld(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x14a1, NumberType.UINT_16, 0.003052, -100));
    }

    /**
     * Calls the four-argument constructor, unlike the adaptation and control specs above, which
     * pass an extra third argument.
     */
    protected static AnalogValueSpec analog(int addr, NumberType numberType, double scale, double offset) {
        return new AnalogValueSpec(addr, numberType, scale, offset);
    }

    /**
     * Protected and static, so subclasses may call it too, and every call writes into the one
     * private map that getEcuLiveDataCommands returns. The request frame is formatted once, here,
     * from the spec address.
     */
    protected static final void ld(MotorEcu.LiveDataRequest request, LiveDataSpecification specification) {
        // HashMap.put overwrites, so a later ld for the same request replaces the earlier command.
        CD_CMDS.put(
                request,
                new LiveDataCommand(
                        request,
                        LIVE_READ_TMPL.format(specification.getAddr()), specification
                )
        );
    }

    /**
     * One job carrying two fixed frames, added in order; the first shares its first seven bytes
     * with the frames in dpfRegenRequest and dpfRegenCancelRequest.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_DPF_ADAPTATIONS_RESET)
            .addCmd(HexString.toBytes("80 12 F1 63 30 50 08 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
            .addCmd(HexString.toBytes("8F 12 F1 2E 10 01 01 07 64 1F 80 00 0F FF 0F 3F FF FF"))
            .build();
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4,
            HexString.toBytes("85 12 F1 31 30 00 10 00"));
    /**
     * Both frames follow the ADAPT_PROG_TMPL layout, with address bytes AE and then AF followed by
     * zero data bytes. These equal the MAF idle and load adaptation addresses registered in the
     * constructor, so those addresses and these literal frames must change together.
     */
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6, HexString.toBytes("85 12 F1 30 AE 08 00 00"))
            .addCmd(HexString.toBytes("85 12 F1 30 AF 08 00 00"))
            .addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
            .addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
            .build();
    /**
     * The program address, the parameter encoding and the related read all come from
     * ADAPTATION_EGR_SPEC, which the constructor also registers as the EgrAdaptation read, so
     * written and read values use one address and one scaling.
     */
    final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr()
    )
            .addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
            .addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1, 1, 0))
            .build();

    /**
     * Lists Rpm as related data next to the adaptation itself; minResponseLength is set only here
     * and on the DPF sensor job.
     */
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr()
    )
            .addRelatedDataRequests(LiveDataRequest.Rpm)
            .addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
            .addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 200, 0))
            .minResponseLength(4)
            .build();

    /**
     * Unlike the other control jobs, the address 0xc4 is a literal repeated in the control and end
     * frames rather than taken from a spec, so both must be edited together. COMP_CTRL_STATUS_SPEC
     * comes from a supertype.
     */
    final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0xc4
    )
            .addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
            .addRelatedDataRequests(LiveDataRequest.GlowPlugsPowerConsumption)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0xc4))
            .setCleanUpAfterMs(15000)
            .build();

    /**
     * cleanOmissionAllowed(true) is set here and on the engine fan and throttle body jobs, but not
     * on the other component controls.
     */
    final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, AIR_INLET_FLAP_CTRL_REQ_SPEC.getAddr()
    )
            .addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested, AIR_INLET_FLAP_CTRL_REQ_SPEC, 5, 95, 0))
            .addRelatedDataRequests(LiveDataRequest.AirInletFlapActivationPct)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(AIR_INLET_FLAP_CTRL_REQ_SPEC.getAddr()))
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Lists its own parameter, PreSupplyFuelPumpRateRequested, as related data alongside the
     * measured rate.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()
    )
            .addParam(new JobParameter(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
            .addRelatedDataRequests(AdaptationRequest.PreSupplyFuelPumpRateRequested)
            .addRelatedDataRequests(LiveDataRequest.PreSupplyFuelPumpRateActual)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
            .setCleanUpAfterMs(60000)
            .build();

    /**
     * The related reading EgrActuator comes from address 0xbb9 in CD_CMDS, not from the control
     * address 0xc2.
     */
    final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr()
    )
            .addParam(new JobParameter(AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(LiveDataRequest.EgrActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
            .build();

    /**
     * The related reading SwirlFlapsActuator comes from address 0x802, separate from the control
     * address 0xce.
     */
    final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr()
    )
            .addParam(new JobParameter(AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
            .addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
            .build();

    /**
     * The only component control job here with no related data requests.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr()
    )
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(60000)
            .build();

    /**
     * Lists two related readings, fan PWM and coolant temperature.
     */
    final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr()
    )
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
            .addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Private, like SF_IDLE_SPEED_ADJUST, yet still registered in the constructor; its related
     * reading ThrottleBodyPosition comes from 0x4bf6, not from the control address 0xcd.
     */
    private final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr()
    )
            .addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
            .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
            .setCleanUpAfterMs(20000)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Writes both sensor adaptations through two parameters, taking the address from sensor 1's
     * spec. Both specs use 0x107, so the single address covers both.
     */
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(
            JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
            ADAPT_PROG_2FLD_TMPL,
            ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr()
    )
            .addRelatedDataRequests(LiveDataRequest.DpfDiffPressureMeasured)
            .addRelatedDataRequests(LiveDataRequest.DpfDiffPressure)
            .addRelatedDataRequests(AdaptationRequest.DpfPressureSensor1Adaptation)
            .addRelatedDataRequests(AdaptationRequest.DpfPressureSensor2Adaptation)
            .addParam(new JobParameter(AdaptationRequest.DpfPressureSensor1Adaptation,
                    ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
            .addParam(new JobParameter(AdaptationRequest.DpfPressureSensor2Adaptation,
                    ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))
            .minResponseLength(6)
            .build();

    /**
     * The JobRequest field initializers run after super(adapter) returns and before the next
     * statement, so every field is already built when it is registered here.
     */
    public D73N57B0(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRS_SENS_ADAPT_SET);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);

        // Service functions
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);

        // These two specs are built inline. Their addresses, 0xaf and 0xae, match the literal
        // bytes in the SF_MAF_ADAPTATIONS_RESET frames.
        registerAdaptationRequest(
                AdaptationRequest.MafAdaptationLoad,
                new AnalogValueSpec(0xaf, NumberType.SINT_16, 6, 0.000122, 0.)
        );
        registerAdaptationRequest(
                AdaptationRequest.MafAdaptationIdle,
                new AnalogValueSpec(0xae, NumberType.SINT_16, 6, 0.000122, 0.)
        );
        registerAdaptationRequest(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
        // Both DPF sensor specs use 0x107, and when formatAdaptationCommand is given that address
        // it picks the two-byte template.
        registerAdaptationRequest(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
        registerAdaptationRequest(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the static map itself rather than a copy, so all instances and callers see the
        // same entries.
        return CD_CMDS;
    }

    @Override
    public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
        // A fixed frame. Its reply is parsed with a spec whose arguments start with NumberType and
        // then 0x0F, the reverse of the other AnalogValueSpec calls, so a different constructor
        // overload is selected.
        byte[] command = HexString.toBytes("83 12 F1 30 50 01 07");
        byte[] reply = adapter.sendReceive(command, 0x3A);
        double mileage = new AnalogValueSpec(NumberType.UINT_32, 0x0F, 0.001, 0).parse(reply).getValue();
        LiveDataResponse lastRegMileage = new LiveDataResponse("Mileage on last successful regeneration", mileage, "km");
        // Status is OK whenever sendReceive and parse return without throwing; the command and
        // reply bytes are kept in the result.
        DpfStatusJobResult status = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, reply);
        status.setLastRegMileage(lastRegMileage);
        return status;
    }

    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        // Same leading bytes as the cancel frame below, but with the bytes 4E 20 inside the zero
        // padding.
        byte[] command = HexString.toBytes("80 12 F1 63 30 50 08 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        byte[] reply = adapter.sendReceive(command, 4);
        // OK is reported whenever sendReceive returns normally; the reply is stored in the result
        // without being examined here.
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, reply);
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        // The same leading bytes as the request frame above, followed only by zero bytes.
        byte[] command = HexString.toBytes("80 12 F1 63 30 50 08 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        byte[] reply = adapter.sendReceive(command, 5);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, command, reply);
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        // The one-byte adaptation read template; formatAdaptationCommand bypasses it for wider
        // addresses.
        return ADAPT_READ_TMPL;
    }

    /**
     * Example: IdleSpeedAdjustment at 0xa3 and EgrAdaptation at 0xa4 go to the inherited
     * formatting, while the DPF sensor specs at 0x107 get ADAPT_READ_2BYTE_TMPL. An address of
     * exactly 0xff still takes the inherited branch.
     */
    @Override
    protected byte[] formatAdaptationCommand(int address) {
        // Addresses above one byte need the two-byte read service
        if (address > 0xff) {
            return ADAPT_READ_2BYTE_TMPL.format(address);
        } else {
            return super.formatAdaptationCommand(address);
        }
    }
}
