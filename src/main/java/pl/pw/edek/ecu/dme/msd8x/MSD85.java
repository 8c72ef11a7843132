/*
 * Describes one engine control unit to the shared motor-ECU framework. A static table maps each
 * live-data request to the bytes to send and to the spec that decodes its reply. Each instance
 * builds its service functions from byte templates in the constructor and registers them there.
 * Live readings go through the inherited machinery by way of getEcuLiveDataCommands, while the NOx
 * routine is driven directly through the adapter by three methods that send fixed requests.
 * Adaptation resets and battery registration write a three-byte mask into one of two templates,
 * and the bit tables ADAPTATIONS_1 and ADAPTATIONS_2 give those bits their names.
 */
package pl.pw.edek.ecu.dme.msd8x;

import static pl.pw.edek.StringConstants.*;
import static pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N63PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.NoxStatusJobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * The static tables are shared by every instance and are filled during class initialization, so
 * they are complete before any constructor reads ADAPTATIONS_1 or ADAPTATIONS_2 through toChoice.
 */
public class MSD85 extends MotorEcu implements N63PetrolEngine, MSLiveDataBlockAdapter, ESeriesCbsHandler,
        ESeriesPmHandler {
    // 0x85 0x12 0xF1 0x31 0x30 B2 B1 B0
    private static final CommandTemplate ADAPT_1_REST_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
    // 0x85 0x12 0xF1 0x31 0x31 B2 B1 B0
    private static final CommandTemplate ADAPT_2_REST_TMPL = new CommandTemplate("85 12 F1 31 31 {B2} {B1} {B0}");
    /**
     * In every template here, the low bits of the first byte equal the number of bytes that follow
     * 12 F1. This template has 0x86 and six such bytes, the next has 0x87 and seven, the end
     * template has 0x83 and three, and the adaptation templates have 0x85 and five.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("86 12 F1 30 {A0} 07 FF {B0} 0A");
    private static final CommandTemplate COMP_CTRL_2_TMPL = new CommandTemplate("87 12 F1 30 {A0} 07 FF {B0} 00 0A");
    /**
     * Formatted with the fan spec address 0xDA, this becomes 83 12 F1 30 DA 00, the fan clean-up
     * command; with 0x2A it becomes the throttle clean-up.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * Keyed by request, so a second put for the same request replaces the first and each request
     * keeps one command. It is filled once by the static block below and returned as is by
     * getEcuLiveDataCommands.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
    /**
     * Address 0xDA goes into the control templates as {A0}, and the value sits at reply position
     * 6. Raw 255 scales to 100.0, so a 90 % request corresponds to about 229.5 raw.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec( 0xDA, NumberType.UINT_8, 6,  100.0/255.0, 0.0);
    /**
     * Same shape as the fan spec, but at address 0x2A, which the constructor also passes to the
     * throttle clean-up command.
     */
    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec( 0x2A, NumberType.UINT_8, 6,  100.0/255.0, 0.0);

    static {
        // Two-argument form: only the address and the scale are given. Taking the doubles as scale
        // and offset, a raw 50 reads as 12.8.
        putLiveDataCommand(BatteryVoltage, AnalogValueSpec.analog(0x5815, NumberType.UINT_8, 0.256, 0.0));
        putLiveDataCommand(GeneratorCurrent, AnalogValueSpec.analog(0x4604, NumberType.UINT_8, 1.0, 0.0));
        // Raw 0 reads as -48.0, and raw 64 reads as 0.0 (64 × 0.75 − 48).
        putLiveDataCommand(CoolantTemperature, AnalogValueSpec.analog(0x4300, NumberType.UINT_8, 0.75, -48.0));
        putLiveDataCommand(Rpm, AnalogValueSpec.analog(0x4807, NumberType.UINT_16, 1.0, 0.0));
        // A UINT_32 with unit scale and no offset, so the raw count is the value.
        putLiveDataCommand(Mileage, AnalogValueSpec.analog(0x480A, NumberType.UINT_32, 1.0, 0.0));
        putLiveDataCommand(OilTemperature, AnalogValueSpec.analog(0x5822, NumberType.UINT_8, 1.0, -40.0));
        putLiveDataCommand(AirIntakeTemperature, AnalogValueSpec.analog(0x4200, NumberType.UINT_8, 0.75, -48.0));
        putLiveDataCommand(AirAmbientTemperature, AnalogValueSpec.analog(0x4204, NumberType.UINT_8, 0.75, -48.0));

        putLiveDataCommand(AirMassActual, AnalogValueSpec.analog(0x5818, NumberType.UINT_8, 5.425863742828365, 0.0));
        putLiveDataCommand(ExhaustGasTempCat1, AnalogValueSpec.analog(0x5896, NumberType.UINT_8, 16.0, 0.0));
        putLiveDataCommand(ExhaustGasTempCat2, AnalogValueSpec.analog(0x5897, NumberType.UINT_8, 16.0, 0.0));
        putLiveDataCommand(VehicleSpeed, AnalogValueSpec.analog(0x5AB1, NumberType.UINT_8, 1.0, 0.0));

        // Raw 1024 reads as 1.0, and the UINT_16 range tops out just under 64.0.
        putLiveDataCommand(Lambda1, AnalogValueSpec.analog(0x5A50, NumberType.UINT_16, 1.0 / 1024.0, 0.0));
        putLiveDataCommand(Lambda2, AnalogValueSpec.analog(0x5A51, NumberType.UINT_16, 1.0 / 1024.0, 0.0));
        // Raw 128 is the midpoint and reads as 0.0. Raw 0 gives −100.0, and raw 255 gives about
        // 99.2.
        putLiveDataCommand(LambdaIntegrator1, AnalogValueSpec.analog(0x5806, NumberType.UINT_8, 100.0/128.0, -100.0));
        putLiveDataCommand(LambdaIntegrator2, AnalogValueSpec.analog(0x5808, NumberType.UINT_8, 100.0/128.0, -100.0));

        // Signed 16-bit: raw −32768 gives −100.0 and raw 32767 gives about 99.997. The
        // multiplication entries below use half this scale, so they stay near ±50.
        putLiveDataCommand(LambdaAdaptionOffsetBank1, AnalogValueSpec.analog(0x5A83, NumberType.SINT_16, 100./32768.0, 0.0));
        putLiveDataCommand(LambdaAdaptionOffsetBank2, AnalogValueSpec.analog(0x5A84, NumberType.SINT_16, 100./32768.0, 0.0));
        putLiveDataCommand(LambdaAdaptionMultiplicationBank1, AnalogValueSpec.analog(0x5A85, NumberType.SINT_16, 100./65536.0, 0.0));
        putLiveDataCommand(LambdaAdaptionMultiplicationBank2, AnalogValueSpec.analog(0x5A86, NumberType.SINT_16, 100./65536.0, 0.0));

        // Raw 255 reads as about 74.7 (255 × 75 / 256); the short- and long-term entries use the
        // same scale.
        putLiveDataCommand(OilLevel, AnalogValueSpec.analog(0x4409, NumberType.UINT_8, 75.0 / 256., 0.0));
        putLiveDataCommand(OilLevelShortTerm, AnalogValueSpec.analog(0x440F, NumberType.UINT_8, 75.0 / 256., 0.0));
        putLiveDataCommand(OilLevelLongTerm, AnalogValueSpec.analog(0x5865, NumberType.UINT_8, 75.0 / 256., 0.0));

        putLiveDataCommand(BatteryStateOfCharge, AnalogValueSpec.analog(0x460E, NumberType.SINT_16, 100.0 / 32768.0, 0.0));
        // This constructor takes reply position 5, scale 1 and offset 0, so the raw byte goes
        // straight to the formatter. Names exist only for raws 0 to 3 and 8.
        putLiveDataCommand(OperatingMode, new AnalogValueSpec(0x58E4, NumberType.UINT_8, 5, 1, 0, new ChoiceDataFormatter.Builder()
                .add(0x00, OPERATING_MODE_NONE.key())
                .add(0x01, OPERATING_MODE_STRATIFIED.key())
                .add(0x02, OPERATING_MODE_HOMOGENEOUS.key())
                .add(0x03, OPERATING_MODE_HOMOGENEOUS_STRATIFIED.key())
                .add(0x08, OPERATING_MODE_EMERGENCY.key())
                .build()
        ));

        // The low-stage scale of 2.6534 is about half of 5.3067, so the same raw count reads about
        // half as high there as on the rail.
        putLiveDataCommand(RailPressureHpa1, AnalogValueSpec.analog(0x481A, NumberType.UINT_16, 5.3067, 0.0));
        putLiveDataCommand(RailPressureHpa2, AnalogValueSpec.analog(0x481B, NumberType.UINT_16, 5.3067, 0.0));
        putLiveDataCommand(FuelPressureLowStage, AnalogValueSpec.analog(0x5A2E, NumberType.UINT_16, 2.6534, 0.0));

        putLiveDataCommand(InjectionQuantityLh, AnalogValueSpec.analog(0x58BA, NumberType.UINT_8, 1.0, 0.0));
        putLiveDataCommand(FuelPumpPwm, AnalogValueSpec.analog(0x58BB, NumberType.UINT_8, 100.0 / 256, 0.0));

        putLiveDataCommand(AccelerationPedalPos, AnalogValueSpec.analog(0x5814, NumberType.UINT_8, 100./256, 0.0));
        putLiveDataCommand(FuelLevel, AnalogValueSpec.analog(0x583B, NumberType.UINT_8, 1.0, 0.0));

        putLiveDataCommand(LambdaVoltage1, AnalogValueSpec.analog(0x4702, NumberType.UINT_16, 2.5 / 512. , 0.0));
        putLiveDataCommand(LambdaVoltage2, AnalogValueSpec.analog(0x4703, NumberType.UINT_16, 2.5 / 512. , 0.0));
        putLiveDataCommand(LambdaVoltageAfterCat1, AnalogValueSpec.analog(0x5849, NumberType.UINT_8, 5.0 / 256., 0.0));
        putLiveDataCommand(LambdaVoltageAfterCat2, AnalogValueSpec.analog(0x584B, NumberType.UINT_8, 5.0 / 256., 0.0));

        putLiveDataCommand(BoostPressureActual, AnalogValueSpec.analog(0x4814, NumberType.UINT_16, 25.0 / 200.0, 0.0));
        putLiveDataCommand(BoostPressureActual, AnalogValueSpec.analog(0x4814, NumberType.UINT_16, 25.0 / 200.0, 0.0));
        // Expected and actual boost share the 0.125 scale, so a raw 800 reads as 100.0 in both.
        putLiveDataCommand(BoostPressureExpected, AnalogValueSpec.analog(0x5AB0, NumberType.UINT_16, 25.0 / 200.0, 0.0));

        putLiveDataCommand(TurbochargerActuator, AnalogValueSpec.analog(0x5AAD, NumberType.UINT_16, 0.0015259, 0.0));

        putLiveDataCommand(AtmosphericPressure, AnalogValueSpec.analog(0x4201, NumberType.UINT_16, 0.0829175, 0.0));

        // Raw 95 reads as 0.0 (95 × 0.375 − 35.625), and raw 0 gives −35.625.
        putLiveDataCommand(IgnitionAngleCyl1, AnalogValueSpec.analog(0x5A49, NumberType.UINT_8, 48.0 / 128.0, -35.625));
        putLiveDataCommand(TorqueActual, AnalogValueSpec.analog(0x58D0, NumberType.UINT_8, 4.0, 0.0));
        putLiveDataCommand(TorqueExpected, AnalogValueSpec.analog(0x58CF, NumberType.UINT_8, 4.0, 0.0));

        // Raw 128 reads as 0.0 (128 × 0.375 − 48) for both camshafts.
        putLiveDataCommand(CamshaftAdaptationIntake, AnalogValueSpec.analog(0x5A96, NumberType.UINT_8, 48.0 / 128.0, -48.0));
        putLiveDataCommand(CamshaftAdaptationExhaust, AnalogValueSpec.analog(0x5A95, NumberType.UINT_8, 48.0 / 128.0, -48.0));

        // The scale is about 1/36000, so a raw 36000 reads as 1.0.
        putLiveDataCommand(OperatingHoursCounter, AnalogValueSpec.analog(0x5AB4, NumberType.UINT_32, 2.77777780866018e-05, 0.0));

        // At 0.007294 per count, a raw 13710 reads as about 100.0; the expected position uses the
        // same scale.
        putLiveDataCommand(ThrottleBodyPosition, AnalogValueSpec.analog(0x4820, NumberType.UINT_16, 0.007294, 0.0));
        putLiveDataCommand(ThrottleBodyPositionExpected, AnalogValueSpec.analog(0x4822, NumberType.UINT_16, 0.007294, 0.0));
        putLiveDataCommand(IntakeAbsolutePressure, AnalogValueSpec.analog(0x4202, NumberType.UINT_16, 0.0829175264, 0.0));
        putLiveDataCommand(IntakeAbsolutePressure2, AnalogValueSpec.analog(0x580B, NumberType.UINT_8, 10.0, 0.0));

        putLiveDataCommand(WaterPumpRotationSpeed, AnalogValueSpec.analog(0x4316, NumberType.UINT_8, 1.0, 0.0));
        putLiveDataCommand(WaterPumpRotationSpeed, AnalogValueSpec.analog(0x4318, NumberType.UINT_8, 1.0, 0.0));

        // Raw 128 reads as 50.0, and raw 255 reads as about 99.6.
        putLiveDataCommand(ElectricFanPwm, AnalogValueSpec.analog(0x587F, NumberType.UINT_8, 100.0 / 256, 0.0));

        putLiveDataCommand(ThermostatPwm, AnalogValueSpec.analog(0x5A74, NumberType.UINT_16, 100./65536.0, 0.0));

        // all cylinder adjustments come from one response, each at its own offset
        putLiveDataCommand(Cylinder1Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 6,  8.0 / 32767, 0.0));
        // Sorted by reply position, the adjustments run cylinders 1, 5, 4, 8, 6, 3, 7, 2.
        // Positions 6 to 17 are packed two bytes apart, then 23 and 25 follow after a gap. Raw
        // 32767 reads as 8.0.
        putLiveDataCommand(Cylinder2Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 25,  8.0 / 32767, 0.0));
        putLiveDataCommand(Cylinder3Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 16,  8.0 / 32767, 0.0));
        putLiveDataCommand(Cylinder4Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 10,  8.0 / 32767, 0.0));
        putLiveDataCommand(Cylinder5Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 8,  8.0 / 32767, 0.0));
        putLiveDataCommand(Cylinder6Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 14,  8.0 / 32767, 0.0));
        putLiveDataCommand(Cylinder7Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 23,  8.0 / 32767, 0.0));
        putLiveDataCommand(Cylinder8Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 12,  8.0 / 32767, 0.0));

        // noxStatus sends this request once and decodes both statuses from the reply: the results
        // of routine 2F, which noxRegenRequest starts (31 2F) and noxRegenEndRequest ends (32 2F).
        putLiveDataCommand(DesulphurizationStatus, "82 12 F1 33 2F", new AnalogValueSpec(NumberType.UINT_8, 5, 1, 0, new ChoiceDataFormatter.Builder()
                .add(0, DESULPH_STATUS_FUNCTION_NOT_STARTED.key())
                .add(1, DESULPH_STATUS_START_CONDITIONS_NOT_MET.key())
                .add(2, DESULPH_STATUS_GIVEN_PARAMETER_NOT_PLAUSIBLE.key())
                .add(3, DESULPH_STATUS_FUNCTION_WAITING_FOR_PERMIT.key())
                .add(4, DESULPH_STATUS_UNDEFINED_STATE.key())
                .add(5, DESULPH_STATUS_FUNCTIONAL_TEST_RUNNING.key())
                .add(6, DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_RESULT.key())
                .add(7, DESULPH_STATUS_FUNCTION_ABORTED.key())
                .add(8, DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_ERRORS.key())
                .add(9, DESULPH_STATUS_FUNCTION_ENDED_WITH_ERRORS.key())
                .build()
        ));
        // Reads position 6 of the same reply whose position 5 holds the desulphurization status.
        // Names exist for raws 0 to 3.
        putLiveDataCommand(CatalystStatus, "82 12 F1 33 2F", new AnalogValueSpec(NumberType.UINT_8, 6, 1, 0, new ChoiceDataFormatter.Builder()
                .add(0, CATALYST_STATUS_PASSIVE.key())
                .add(1, CATALYST_STATUS_INCREASING_RPM.key())
                .add(2, CATALYST_STATUS_CATALYST_HEATING_PHASE.key())
                .add(3, CATALYST_STATUS_DESULPHURIZATION.key())
                .build()
        ));
    }

    /**
     * Used for requests that carry their own command string, such as the cylinder block and
     * routine 2F. Several requests may share one string and differ only in reply position.
     */
    private static final void putLiveDataCommand(LiveDataRequest paramRequest, String cmd, LiveDataSpecification spec) {
        CD_CMDS.put(paramRequest, new LiveDataCommand(paramRequest, cmd, spec));
    }

    /**
     * Stores an empty byte array as the command. These entries carry their address only inside the
     * spec, unlike entries made with the string form.
     */
    private static final void putLiveDataCommand(LiveDataRequest paramRequest, LiveDataSpecification spec) {
        CD_CMDS.put(paramRequest, new LiveDataCommand(paramRequest, new byte[0], spec));
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the static map itself, so every instance sees the same table, and any change
        // made through it reaches all of them.
        return CD_CMDS;
    }

    /**
     * Every value stays below 0x01000000, so each fits the three bytes B2 B1 B0 of
     * ADAPT_1_REST_TMPL, and each adaptation owns one bit. Bit 0x001000 has no entry here.
     */
    public static Map<EngineAdaptation, Integer> ADAPTATIONS_1 = new HashMap<EngineAdaptation, Integer>();
    /**
     * Same scheme for ADAPT_2_REST_TMPL. Its highest bit, 0x00800000, equals the upper bound
     * 0x800000 given to both reset parameters.
     */
    public static Map<EngineAdaptation, Integer> ADAPTATIONS_2 = new HashMap<EngineAdaptation, Integer>();
    static {
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_IDLE_SPEED, 0x00010000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_KNOCKING_COMBUSTION, 0x00020000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LAMBDA_SENSORS, 0x00040000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_TANK_VENTING, 0x00080000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL, 0x00100000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_THROTTLE, 0x00200000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LAMBDA_CONTROL, 0x00400000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LOAD_CONTROL, 0x00000100);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_OCTANE_NUMBER, 0x00002000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_LEARNED_VARIANTS, 0x00004000);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_VANOS, 0x00000001);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_SEGMENT_TIME, 0x00000002);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_CYLINDER_EQUALIZATION, 0x00000008);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_SMOOTH_RUNNING, 0x00000010);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_PHASE_SHIFT_BANK_1, 0x00000020);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_PHASE_SHIFT_BANK_2, 0x00000040);
        ADAPTATIONS_1.put(EngineAdaptation.ADAPT_ENERGY_BALANCE, 0x00000080);
        
        ADAPTATIONS_2.put(EngineAdaptation.ADAPT_LONG_TERM_INJECTOR_AGING_BANK_1, 0x00020000);
        ADAPTATIONS_2.put(EngineAdaptation.ADAPT_LONG_TERM_INJECTOR_AGING_BANK_2, 0x00040000);
        ADAPTATIONS_2.put(EngineAdaptation.ADAPT_ELECTRIC_FUEL_PUMP, 0x00080000);
        ADAPTATIONS_2.put(EngineAdaptation.ADAPT_THROTTLE_JITTER_FUNCTION, 0x00100000);
        ADAPTATIONS_2.put(EngineAdaptation.ADAPT_MINIMUM_QUANTITY, 0x00800000);
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        // True, matching the three NOx routine methods that follow.
        return true;
    }

    @Override
    public JobResult noxRegenRequest() throws IOException, EcuException {
        // Starts routine 2F. The reply is returned unparsed, and the result is marked OK whatever
        // it contains, so in this method only an exception from sendReceive signals failure.
        byte[] tst = HexString.toBytes("82 12 F1 31 2F");
        byte[] r = adapter.sendReceive(tst, 5);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, tst, r);
    }

    @Override
    public JobResult noxRegenEndRequest() throws IOException, EcuException {
        // Same exchange as noxRegenRequest, with service byte 32 in place of 31.
        byte[] tst = HexString.toBytes("82 12 F1 32 2F");
        byte[] r = adapter.sendReceive(tst, 5);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, tst, r);
    }

    @Override
    public NoxStatusJobResult noxStatus() throws IOException, EcuException {
        Map<EcuDataParameter, LiveDataCommand> ld = CD_CMDS;
        byte[] data = ld.get(DesulphurizationStatus).getCmd();
        // One exchange serves both statuses; its second argument is 27 here, against 5 for the
        // start and stop requests.
        byte[] r = adapter.sendReceive(data, 27);
        NoxStatusJobResult noxRes = new NoxStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, data, r);
        // Each spec picks its own byte of r, position 5 for desulphurization and position 6 for
        // catalyst, and names it through its choice table.
        noxRes.setDesulphurizationStatus(processLiveData(ld.get(DesulphurizationStatus), r));
        noxRes.setCatalystStatus(processLiveData(ld.get(CatalystStatus), r));
        return noxRes;
    }

    final JobRequest SF_BATTERY_REGISTRATION;
    /**
     * Decodes a UINT_32 at position 0 with unit scale against choices built by toChoice from the
     * matching bit table, so a mask parameter is offered by adaptation name.
     */
    private final LiveDataSpecification ENGINE_ADAPT_1_SPEC;
    private final LiveDataSpecification ENGINE_ADAPT_2_SPEC;
    final JobRequest SF_ENGINE_ADAPT_RESET_1;
    final JobRequest SF_ENGINE_ADAPT_RESET_2;
    final JobRequest SF_ENGINE_ADAPT_ALL_RESET;

    private final JobRequest SF_ENGINE_FAN_CTRL;

    private final JobRequest SF_THROTTLE_BODY_CTRL;

    /**
     * Order matters: the adaptation specs are assigned before the reset requests that take them,
     * and every request is built before the registerServiceFunction calls at the end.
     */
    public MSD85(CarAdapter adapter) {
        super(adapter);
        // Sends 85 12 F1 31 30 00 10 00, which sets only bit 0x001000 of the first mask, a bit
        // with no entry in ADAPTATIONS_1.
        SF_BATTERY_REGISTRATION = new JobRequest.Builder(Ecu.JobRequestType.SF_BATTERY_REGISTRATION)
                .addCmd(ADAPT_1_REST_TMPL.formatter().b(0, 0x10, 0).format())
                .build();
        ENGINE_ADAPT_1_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0, toChoice(ADAPTATIONS_1));
        ENGINE_ADAPT_2_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0, toChoice(ADAPTATIONS_2));
        // The third argument 0 fills the address slot, which this template does not have, since it
        // holds no {A0}. The single parameter is bounded by 0 and 0x800000.
        SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_1_REST_TMPL, 0)  
            .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_1_SPEC, 0, 0x800000, 0.0))
            .build();
        SF_ENGINE_ADAPT_RESET_2 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_2, ADAPT_2_REST_TMPL, 0)  
            .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_2_SPEC, 0, 0x800000, 0.0))
            .build();
        // The mask 0xFFEFFF in the first command sets every bit except 0x001000, the battery
        // registration bit. The second command sets all 24 bits of its template.
        SF_ENGINE_ADAPT_ALL_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_ALL_RESET)
                .addCmd(ADAPT_1_REST_TMPL.formatter().b(0xff, 0xef, 0xff).format())
                .addCmd(ADAPT_2_REST_TMPL.formatter().b(0xff, 0xff, 0xff).format())
                .build();
        
        // Drives the fan through COMP_CTRL_1_TMPL at address 0xDA with a percentage bounded by 10
        // and 90. Fan PWM and coolant temperature are linked as related readings, and 83 12 F1 30
        // DA 00 is set as the clean-up after 20000 ms.
        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_1_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10.0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
                .addRelatedDataRequests(LiveDataRequest.CoolantTemperature)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // Same flow for the throttle at 0x2A, with ThrottleBodyPosition as its related reading and
        // 83 12 F1 30 2A 00 as its clean-up.
        SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_1_TMPL, THROTTLE_BODY_CTRL_SPEC.getAddr())
                    .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10, 90, 10.0))
                    .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
                    .addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
                    .setCleanUpAfterMs(20000)
                    .cleanOmissionAllowed(true)
                    .build();
        // Registration comes last, so each request handed over is already fully built.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL); 
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET_2);
        registerServiceFunction(SF_ENGINE_ADAPT_ALL_RESET);
    }
}
