/*
 * Describes one engine control unit. A static table maps each live-data request to the address,
 * number type, response offset and scaling used to read it. The constructor builds six service
 * jobs on byte-string templates and registers them with the MotorEcu base. The static block fills
 * LD_CMDS and both adaptation mask maps once, when the class is initialised. That finishes before
 * any constructor runs, so the constructor can turn those maps into the choice specs its two
 * single-reset jobs use.
 */
package pl.pw.edek.ecu.dme.f.msd;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dde.diesel.FSeriesLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N63PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.FSeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MSD85L6 extends MotorEcu
    implements N63PetrolEngine, FSeriesLiveDataBlockAdapter, FSeriesCbsHandler, FSeriesPmHandler {

  /**
   * Byte position in a response where value data starts. analog() passes it to every spec it
   * builds, and getEcuLiveDataOffset reports it. The cylinder entries in the static block add
   * their own distance to it.
   */
  protected static final int DATA_OFFSET = 6;

  /**
   * Shared by all instances and written only from the static block. It is keyed by request, so
   * each request holds at most one command.
   */
  private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap();
  /**
   * Shared by the fan and throttle-body jobs, each of which gives its builder its own spec
   * address. COMP_CTRL_END_TMPL below is formatted with that same address to make the matching
   * cleanup command.
   */
  private static final CommandTemplate COMP_CTRL_1_TMPL =
      new CommandTemplate("87 12 F1 2F 60 {A0} 03 FF {B0} 0A");
  private static final CommandTemplate COMP_CTRL_END_TMPL =
      new CommandTemplate("84 12 F1 2F 60 {A0} 00");
  /**
   * The two reset templates differ only in the byte after F0 (30 versus 31), and each takes three
   * value bytes {B2} {B1} {B0}. SF_ENGINE_ADAPT_ALL_RESET fills them with fixed bytes, while the
   * single-reset jobs are built as parametrized jobs on them.
   */
  private static final CommandTemplate ADAPT_1_REST_TMPL =
      new CommandTemplate("87 12 F1 31 01 F0 30 {B2} {B1} {B0}");
  private static final CommandTemplate ADAPT_2_REST_TMPL =
      new CommandTemplate("87 12 F1 31 01 F0 31 {B2} {B1} {B0}");
  /**
   * One unsigned byte at address 218. That address also goes into the fan job's control and
   * cleanup commands.
   */
  private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC =
      new AnalogValueSpec(218, NumberType.UINT_8, DATA_OFFSET, 0.39215686274509803D, 0.0D);
  /**
   * Same scale as the fan spec, but a 16-bit value at address 42, used only by THROTTLE_BODY_CTRL.
   */
  private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC =
      new AnalogValueSpec(42, NumberType.UINT_16, DATA_OFFSET, 0.39215686274509803D, 0.0D);
  /**
   * Adaptation-to-mask maps, filled in the static block. These static, non-final fields are read
   * by every constructor call through toChoice.
   */
  public static Map<MotorEcu.EngineAdaptation, Integer> ADAPTATIONS_1;
  public static Map<MotorEcu.EngineAdaptation, Integer> ADAPTATIONS_2;
  final JobRequest SF_BATTERY_REGISTRATION;
  /**
   * Choice specs built per instance from the adaptation maps. Each reads an unsigned 32-bit value
   * at offset 0 rather than at DATA_OFFSET.
   */
  private final LiveDataSpecification ENGINE_ADAPT_1_SPEC;
  private final LiveDataSpecification ENGINE_ADAPT_2_SPEC;
  final JobRequest SF_ENGINE_ADAPT_RESET_1;
  final JobRequest SF_ENGINE_ADAPT_RESET_2;
  final JobRequest SF_ENGINE_ADAPT_ALL_RESET;
  private final JobRequest SF_ENGINE_FAN_CTRL;
  private final JobRequest THROTTLE_BODY_CTRL;

  /**
   * Builds the command from the spec alone, which carries the address. A later call for the same
   * request replaces the earlier entry, because LD_CMDS is a HashMap.
   */
  private static final void ld(final MotorEcu.LiveDataRequest req, final LiveDataSpecification spec) {
    LD_CMDS.put(req, new LiveDataCommand(req, spec));
  }

  /**
   * Variant with a fixed request string. It is used below where several values come from one
   * response and differ only in their offset.
   */
  private static final void ld(final MotorEcu.LiveDataRequest req, final String cmd, final LiveDataSpecification spec) {
    LD_CMDS.put(req, new LiveDataCommand(req, cmd, spec));
  }

  /**
   * Keeps the table short: every spec it returns reads at DATA_OFFSET, so only address, type and
   * scaling vary.
   */
  private static AnalogValueSpec analog(final int addr, final NumberType numberType, final double mul, final double add) {
    return new AnalogValueSpec(addr, numberType, DATA_OFFSET, mul, add);
  }

  /**
   * Runs after class initialisation, so ADAPTATIONS_1 and ADAPTATIONS_2 are already filled when
   * toChoice reads them. Every job must be built before the registration calls at the end, since
   * those calls pass the final fields.
   */
  public MSD85L6(final CarAdapter carAdapter) {
    // A new FSeriesErrorMemoryHandler is created for each instance and handed to MotorEcu.
    super(carAdapter, new FSeriesErrorMemoryHandler());
    
    // Fixed job with no parameter. Its bytes match ADAPT_1_REST_TMPL with 00 10 00 in the three
    // value positions.
    SF_BATTERY_REGISTRATION = new JobRequest(
        Ecu.JobRequestType.SF_BATTERY_REGISTRATION,
        4,
        HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));

    // Both choice specs must exist before the reset jobs below, which use them as their parameter
    // specs.
    ENGINE_ADAPT_1_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0, toChoice(ADAPTATIONS_1));
    ENGINE_ADAPT_2_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0, toChoice(ADAPTATIONS_2));

    // Single reset on ADAPT_1_REST_TMPL with address 0. The parameter's upper figure, 8388608,
    // equals 0x00800000, the largest mask in ADAPTATIONS_2. Every mask in ADAPTATIONS_1 lies below
    // it, the largest there being 0x00200000.
    SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_1_REST_TMPL, 0)
        .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_1_SPEC, 0, 8388608, 0))
        .build();
    // Same shape as reset 1, but on the second template and the second choice spec.
    SF_ENGINE_ADAPT_RESET_2 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_2, ADAPT_2_REST_TMPL, 0)
        .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_2_SPEC, 0, 8388608, 0))
        .build();
    // Sends both reset commands in this order with fixed bytes: FF EF FF (255, 239, 255) for the
    // first and FF FF FF for the second. The two therefore differ only in the middle byte.
    SF_ENGINE_ADAPT_ALL_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_ALL_RESET)
        .addCmd(ADAPT_1_REST_TMPL.formatter().b(255, 239, 255).format())
        .addCmd(ADAPT_2_REST_TMPL.formatter().b(255, 255, 255).format())
        .build();

    // Builds the control command for address 218 with a ControlValueRequestedPct parameter whose
    // figures are 10, 90 and 10. It attaches the end command for the same address with a
    // cleanup-after value of 20_000 ms, which is 20 s. It names ElectricFanPwm and
    // CoolantTemperature, both present in LD_CMDS, as related live data.
    SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
            COMP_CTRL_1_TMPL,
            ENGINE_FAN_CTRL_SPEC.getAddr())
        .addParam(
            new JobParameter(
                Ecu.AdaptationRequest.ControlValueRequestedPct,
                ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
        .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
        .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
        .addRelatedDataRequests(MotorEcu.LiveDataRequest.CoolantTemperature)
        .setCleanUpAfterMs(20_000)
        .cleanOmissionAllowed(true)
        .build();
    
    // Built like the fan job, but on address 42, with ThrottleBodyPosition as its only related
    // live-data request.
    THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
            COMP_CTRL_1_TMPL,
            THROTTLE_BODY_CTRL_SPEC.getAddr())
        .addParam(
            new JobParameter(
                Ecu.AdaptationRequest.ControlValueRequestedPct,
                THROTTLE_BODY_CTRL_SPEC, 10, 90, 10))
        .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
        .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
        .setCleanUpAfterMs(20_000)
        .cleanOmissionAllowed(true)
        .build();
    
    // Registration comes last so every field passed here is already assigned; six jobs are
    // registered in all.
    registerServiceFunction(SF_BATTERY_REGISTRATION);
    registerServiceFunction(THROTTLE_BODY_CTRL);
    registerServiceFunction(SF_ENGINE_FAN_CTRL);
    registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
    registerServiceFunction(SF_ENGINE_ADAPT_RESET_2);
    registerServiceFunction(SF_ENGINE_ADAPT_ALL_RESET);
  }

  /**
   * Returns the shared static map itself, so every instance hands out the same commands.
   */
  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return LD_CMDS;
  }

  /**
   * Tells callers that values in a response start at byte 6.
   */
  @Override
  public int getEcuLiveDataOffset() {
    return DATA_OFFSET;
  }

  /**
   * Both feature flags are fixed to false for this unit.
   */
  @Override
  public boolean hasDpf() {
    return false;
  }
  
  @Override
  public boolean hasNox() {
    return false;
  }

  static {

    // Runs once at class initialisation, after the static field initializers above, which execute
    // in source order. LD_CMDS therefore exists before the first ld call. Each analog entry reads
    // at DATA_OFFSET; the address picks the value and the number type its width.
    ld(
        MotorEcu.LiveDataRequest.BatteryVoltage, 
        analog(0x5815, NumberType.UINT_8, 0.256D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.GeneratorCurrent, 
        analog(0x4604, NumberType.UINT_8, 1.0D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.CoolantTemperature, 
        analog(0x4300, NumberType.UINT_8, 0.75D, -48.0D));
    ld(
        MotorEcu.LiveDataRequest.Rpm, 
        analog(0x4807, NumberType.UINT_16, 1, 0));
    // UINT_32 spans four bytes from DATA_OFFSET, that is bytes 6 to 9 of the response.
    ld(
        MotorEcu.LiveDataRequest.Mileage, 
        analog(0x480a, NumberType.UINT_32, 1, 0));
    ld(
        MotorEcu.LiveDataRequest.OilTemperature, 
        analog(0x5822, NumberType.UINT_8, 1, -40.0D));
    ld(
        MotorEcu.LiveDataRequest.AirIntakeTemperature, 
        analog(0x4200, NumberType.UINT_8, 0.75D, -48.0D));
    ld(
        MotorEcu.LiveDataRequest.AirAmbientTemperature, 
        analog(0x4204, NumberType.UINT_8, 0.75D, -48.0D));
    ld(
        MotorEcu.LiveDataRequest.AirMassActual, 
        analog(0x5818, NumberType.UINT_8, 5.44705867767334D, 0.0D));
    // The two air-mass readings sit at neighbouring addresses, 0x4206 and 0x4207, with the same
    // 16-bit type and scale.
    ld(
        MotorEcu.LiveDataRequest.AirMassKgh, 
        analog(0x4206, NumberType.UINT_16, 0.03125D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.AirMassKgh2, 
        analog(0x4207, NumberType.UINT_16, 0.03125D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.ExhaustGasTempCat1, 
        analog(0x5896, NumberType.UINT_8, 16, 0));
    ld(
        MotorEcu.LiveDataRequest.ExhaustGasTempCat2, 
        analog(0x5897, NumberType.UINT_8, 16, 0));
    ld(
        MotorEcu.LiveDataRequest.VehicleSpeed, 
        analog(0x4ab1, NumberType.UINT_8, 1, 0));
    ld(
        MotorEcu.LiveDataRequest.Lambda1, 
        analog(0x4a50, NumberType.UINT_16, 0.0009765625D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.Lambda2, 
        analog(0x4a51, NumberType.UINT_16, 0.0009765625D, 0.0D));
    // Per-bank values come in pairs at consecutive addresses, here 0x4a81 and 0x4a82, with the
    // same signed 16-bit type and scale.
    ld(
        MotorEcu.LiveDataRequest.LambdaIntegrator1,
        analog(0x4a81, NumberType.SINT_16, 0.00152587890625D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.LambdaIntegrator2,
        analog(0x4a82, NumberType.SINT_16, 0.00152587890625D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.LambdaAdaptionOffsetBank1,
        analog(0x4a83, NumberType.SINT_16, 0.021194780245423317D, 0));
    ld(
        MotorEcu.LiveDataRequest.LambdaAdaptionOffsetBank2,
        analog(0x4a84, NumberType.SINT_16, 0.021194780245423317D, 0));
    ld(
        MotorEcu.LiveDataRequest.LambdaAdaptionMultiplicationBank1, 
        analog(0x4a85, NumberType.SINT_16, 0.00152587890625D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.LambdaAdaptionMultiplicationBank2,
        analog(0x4a86, NumberType.SINT_16, 0.00152587890625D, 0.0D));
    // Rail pressure for the two banks, at 0x481a and 0x481b, shares one scale.
    ld(
        MotorEcu.LiveDataRequest.RailPressureHpa1,
        analog(0x481a, NumberType.UINT_16, 5.3067D, 0));
    
    ld(
        MotorEcu.LiveDataRequest.RailPressureHpa2,
        analog(0x481b, NumberType.UINT_16, 5.3067D, 0));

    ld(
        MotorEcu.LiveDataRequest.FuelPressureLowStage,
        analog(0x4a2e, NumberType.UINT_16, 2.6534D, 0));
    
    ld(
        MotorEcu.LiveDataRequest.InjectionQuantityLh, 
        analog(0x58ba, NumberType.UINT_8, 1, 0));
    ld(
        MotorEcu.LiveDataRequest.FuelPumpPwm,
        analog(0x58bb, NumberType.UINT_8, 0.390625D, 0));
    
    ld(
        MotorEcu.LiveDataRequest.AccelerationPedalPos,
        analog(0x5814, NumberType.UINT_8, 0.390625D, 0));
    ld(
        MotorEcu.LiveDataRequest.FuelLevel,
        analog(0x583b, NumberType.UINT_8, 1, 0));
    ld(
        MotorEcu.LiveDataRequest.LambdaVoltage1,
        analog(0x4702, NumberType.UINT_16, 0.0048828125D, 0));
    ld(
        MotorEcu.LiveDataRequest.LambdaVoltage2,
        analog(0x4703, NumberType.UINT_16, 0.0048828125D, 0));
    ld(
        MotorEcu.LiveDataRequest.LambdaVoltageAfterCat1,
        analog(0x5849, NumberType.UINT_8, 0.01953125D, 0));
    ld(
        MotorEcu.LiveDataRequest.LambdaVoltageAfterCat2,
        analog(0x584b, NumberType.UINT_8, 0.01953125D, 0));
 
    ld(
        MotorEcu.LiveDataRequest.BoostPressureActual,
        analog(0x58dd, NumberType.UINT_8, 10, 0));
    
    ld(
        MotorEcu.LiveDataRequest.BoostPressureActualBank2,
        analog(0x58d7, NumberType.UINT_8, 10, 0));
    
    ld(
        MotorEcu.LiveDataRequest.TurbochargerActuator,
        analog(0x4aad, NumberType.UINT_16, 0.0015259D, 0));
    
    ld(
        MotorEcu.LiveDataRequest.AtmosphericPressure,
        analog(0x4201, NumberType.UINT_16, 0.0829175D, 0));
    
    ld(
        MotorEcu.LiveDataRequest.IgnitionAngleCyl1,
        analog(0x4a49, NumberType.UINT_8, 0.375D, -35.625D));
    
    // A signed byte, unlike TorqueExpected, which is an unsigned byte at 0x5875 with a different
    // multiplier.
    ld(
        MotorEcu.LiveDataRequest.TorqueActual,
        analog(0x58d1, NumberType.SINT_8, 8, 0));
    ld(
        MotorEcu.LiveDataRequest.TorqueExpected,
        analog(0x5875, NumberType.UINT_8, 4, 0));
    ld(
        MotorEcu.LiveDataRequest.CamshaftAdaptationIntake,
        analog(0x4a96, NumberType.UINT_8, 0.375D, -48));
    
    ld(
        MotorEcu.LiveDataRequest.CamshaftAdaptationExhaust,
        analog(0x4a95, NumberType.UINT_8, 0.375D, -48));
    
    ld(
        MotorEcu.LiveDataRequest.CamshaftPositionIntake,
        analog(0x4510, NumberType.SINT_16, 0.1D, 0));
    ld(
        MotorEcu.LiveDataRequest.CamshaftPositionIntakeExpected,
        analog(0x4513, NumberType.SINT_16, 0.1D, 0));
    // Unlike its expected counterpart at 0x4515, a signed 16-bit value, this reading is a single
    // unsigned byte with a negative multiplier. The two are therefore scaled differently.
    ld(
        MotorEcu.LiveDataRequest.CamshaftPositionExhaust,
        analog(0x4509, NumberType.UINT_8, -0.375D, -40));
    
    ld(
        MotorEcu.LiveDataRequest.CamshaftPositionExhaustExpected,
        analog(0x4515, NumberType.SINT_16, 0.1D, 0));

    // Four-byte counter read from bytes 6 to 9, with a very small multiplier.
    ld(
        MotorEcu.LiveDataRequest.OperatingHoursCounter,
        analog(0x4ab4, NumberType.UINT_32, 2.77777780866018E-5D, 0));

    ld(
        MotorEcu.LiveDataRequest.ThrottleBodyPosition,
        analog(0x4820, NumberType.UINT_16, 0.007294D, 0));
    ld(
        MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected,
        analog(0x4822, NumberType.UINT_16, 0.007294D, 0));
    ld(
        MotorEcu.LiveDataRequest.OilLevel,
        analog(0x4409, NumberType.UINT_8, 0.29296875D, 0));
    ld(
        MotorEcu.LiveDataRequest.OilLevelShortTerm,
        analog(0x440f, NumberType.UINT_8, 0.29296875D, 0));
    ld(
        MotorEcu.LiveDataRequest.OilLevelLongTerm,
        analog(0x5865, NumberType.UINT_8, 0.29296875D, 0));
    
    ld(
        MotorEcu.LiveDataRequest.IntakeAbsolutePressure,
        analog(0x4202, NumberType.UINT_16, 0.08291752636432648D, 0));
    ld(
        MotorEcu.LiveDataRequest.IntakeAbsolutePressure2,
        analog(0x580b, NumberType.UINT_8, 10, 0));
    
    ld(
        MotorEcu.LiveDataRequest.WaterPumpRotationSpeed,
        analog(0x4305, NumberType.UINT_8, 1,0));
    ld(
        MotorEcu.LiveDataRequest.WaterPumpRotationSpeed,
        analog(0x4306, NumberType.UINT_8, 1,0));
    
    ld(
        MotorEcu.LiveDataRequest.TransmissionActualGear,
        analog(0x5881, NumberType.UINT_8, 1, 0));

    ld(
        MotorEcu.LiveDataRequest.ElectricFanPwm,
        analog(0x587f, NumberType.UINT_8, 0.390625, 0));

    ld(
        MotorEcu.LiveDataRequest.ThermostatPwm,
        analog(0x4a74, NumberType.UINT_16, 0.00152587890625, 0));
    
    ld(
        MotorEcu.LiveDataRequest.OperatingMode, 
        new AnalogValueSpec(0x58e4, NumberType.UINT_8, DATA_OFFSET, 1.0, 0.0, new ChoiceDataFormatter.Builder()
          .add(0, StringConstants.OPERATING_MODE_NONE.key())
          .add(1, StringConstants.OPERATING_MODE_STRATIFIED.key())
          .add(2, StringConstants.OPERATING_MODE_HOMOGENEOUS.key())
          .add(3, StringConstants.OPERATING_MODE_HOMOGENEOUS_STRATIFIED.key())
          .add(8, StringConstants.OPERATING_MODE_EMERGENCY.key())
          .build()));

    // All eight cylinder entries send this same request and take a signed 16-bit value from the
    // one response, each at its own distance past DATA_OFFSET. Cylinders 1 to 8 use 0, 19, 10, 4,
    // 2, 8, 17 and 6, so Cylinder2Adj reads bytes 25 and 26. These specs are built without an
    // address because the request string is given.
    ld(
        MotorEcu.LiveDataRequest.Cylinder1Adj,
        "83 12 F1 22 40 03",
        new AnalogValueSpec(NumberType.SINT_16, DATA_OFFSET, 0.00024414807580797754D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.Cylinder2Adj,
        "83 12 F1 22 40 03",
        new AnalogValueSpec(NumberType.SINT_16, 19 + DATA_OFFSET, 0.00024414807580797754D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.Cylinder3Adj,
        "83 12 F1 22 40 03",
        new AnalogValueSpec(NumberType.SINT_16, 10 + DATA_OFFSET, 0.00024414807580797754D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.Cylinder4Adj,
        "83 12 F1 22 40 03",
        new AnalogValueSpec(NumberType.SINT_16, 4 + DATA_OFFSET, 0.00024414807580797754D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.Cylinder5Adj,
        "83 12 F1 22 40 03",
        new AnalogValueSpec(NumberType.SINT_16, DATA_OFFSET + 2, 0.00024414807580797754D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.Cylinder6Adj,
        "83 12 F1 22 40 03",
        new AnalogValueSpec(NumberType.SINT_16, DATA_OFFSET + 8, 0.00024414807580797754D, 0.0D));
    
    ld(
        MotorEcu.LiveDataRequest.Cylinder7Adj,
        "83 12 F1 22 40 03",
        new AnalogValueSpec(NumberType.SINT_16, DATA_OFFSET + 17, 0.00024414807580797754D, 0.0D));
    ld(
        MotorEcu.LiveDataRequest.Cylinder8Adj,
        "83 12 F1 22 40 03",
        new AnalogValueSpec(NumberType.SINT_16, DATA_OFFSET + 6, 0.00024414807580797754D, 0.0D));

    // Each mask is a single bit, and no two entries within one map share a bit. The same bit can
    // name different adaptations across the maps, though: 0x00020000 is ADAPT_KNOCKING_COMBUSTION
    // in map 1 and ADAPT_LONG_TERM_INJECTOR_AGING_BANK_1 in map 2. A mask therefore only has
    // meaning together with its map and its reset job.
    ADAPTATIONS_1 = new HashMap();
    ADAPTATIONS_2 = new HashMap();

    // mapa 1
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_VANOS, 0x00000001);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_SEGMENT_TIME, 0x00000002);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LOAD_CONTROL, 0x00000100);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LEARNED_VARIANTS, 0x00004000);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_OCTANE_NUMBER, 0x00002000);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_THROTTLE, 0x00200000);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL, 0x00100000);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_TANK_VENTING, 0x00080000);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LAMBDA_SENSORS, 0x00040000);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_KNOCKING_COMBUSTION, 0x00020000);
    ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_IDLE_SPEED, 0x00010000);

    // mapa 2
    ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_LONG_TERM_INJECTOR_AGING_BANK_1, 0x00020000);
    ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_LONG_TERM_INJECTOR_AGING_BANK_2, 0x00040000);
    ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_ELECTRIC_FUEL_PUMP, 0x00080000);
    ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_THROTTLE_JITTER_FUNCTION, 0x00100000);
    ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_NEUTRAL_GEAR_SENSOR, 0x00010000);
    // 0x00800000 is 8388608, the upper figure given to both single-reset parameters in the
    // constructor.
    ADAPTATIONS_2.put(MotorEcu.EngineAdaptation.ADAPT_MINIMUM_QUANTITY, 0x00800000);

  }
  
}
