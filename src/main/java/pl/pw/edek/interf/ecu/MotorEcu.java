/*
 * Describes an engine control unit at fixed address 0x12 and answers engine diagnostic jobs over a
 * shared car adapter. The Job enum lets callers pick a job, and execute(Job) sends it to one
 * handler method. Several of those handlers throw UnsupportedOperationException here and only work
 * where a subclass overrides them. Live readings are named by the LiveDataRequest enum and read
 * through getLiveDataBlock; the static ACTUAL_EXPECTED_MAP and INJ_ADJ_REQS tables decide which
 * readings are fetched together. Battery data and the VIN are built from raw responses. Optional
 * user-defined live-data commands override the base command lookup for any parameter they name.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.NoxStatusJobResult;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.engine.CarEngine;
import pl.pw.edek.interf.ecu.pm.PowerManagementDataResult;
import pl.pw.edek.interf.ecu.pm.PowerManagementField1Data;
import pl.pw.edek.interf.ecu.pm.PowerManagementField2Data;
import pl.pw.edek.interf.ecu.pm.PowerManagementHandler;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.resources.ResourceBundles;

/**
 * Abstract base for engine units, combining the generic unit with the engine and power-management
 * contracts. Concrete subclasses supply the live-data command table (getEcuLiveDataCommands) and
 * the power-management request and parse hooks, and override the job methods their unit supports.
 */
public abstract class MotorEcu extends Ecu implements CarEngine, PowerManagementHandler {

    /**
     * Built once per instance in each constructor with the same job type, service function and
     * request bytes, so every instance holds its own request object. execute(JobRequestType, ...)
     * hands SF_READ_VIN jobs to sfReadVin.
     */
    public final JobRequest READ_VIN;

    /**
     * Builds READ_VIN only after the superclass constructor has run, so code in the superclass
     * constructor must not read READ_VIN.
     */
    public MotorEcu(CarAdapter adapter) {
        super(adapter);

        READ_VIN = new JobRequest(
                JobRequestType.SF_READ_VIN,  // job type
                0x41,  // ser func
                HexString.toBytes("86 12 F1 23 00 00 40 07 40")); // request
    }


    /**
     * Same as the public constructor, but also passes an error-memory handler to the superclass;
     * READ_VIN is built identically here.
     */
    protected MotorEcu(CarAdapter adapter, ErrorMemoryHandler errorMemoryHandler) {
        super(adapter, errorMemoryHandler);

        READ_VIN = new JobRequest(
                JobRequestType.SF_READ_VIN,  // job type
                0x41,  // ser func
                HexString.toBytes("86 12 F1 23 00 00 40 07 40")); // request
    }

    /**
     * Every subclass reports the MOTOR type unless it overrides this.
     */
    @Override
    public EcuType getEcuType() {
        return EcuType.MOTOR;
    }

    /**
     * Returns the private constant ECU_ADDR; readPowerManagementData also passes it to the CAN
     * telegram formatter, so the power-management requests go to the same address.
     */
    @Override
    public byte getEcuAddr() {
        return ECU_ADDR;
    }

    /**
     * The jobs a caller can ask for through execute(Job). Adding a constant without a matching
     * case in execute makes that job fail with UnsupportedOperationException.
     */
    public enum Job {
        INIT_INTERFACE,
        EM_READ,
        EM_CLEAR,
        PM_READ,
        DPF_REGEN_REQUEST,
        DPF_REGEN_CANCEL_REQUEST,
        DPF_DETAILS,
        NOX_REGEN_REQUEST,
        NOX_REGEN_END_REQUEST
    }

    /**
     * Sends a job to its handler method and returns what that method returns, with its exceptions
     * passed through. A null job throws NullPointerException, because Java switches on an enum by
     * calling its ordinal.
     */
    public JobResult execute(Job job) throws IOException, EcuException {
        switch (job) {
            case INIT_INTERFACE:
                return init();
            case DPF_DETAILS:
                return dpfStatus();
            case DPF_REGEN_REQUEST:
                return dpfRegenRequest();
            case DPF_REGEN_CANCEL_REQUEST:
                return dpfRegenCancelRequest();
            case EM_READ:
                return readErrorMemory();
            case EM_CLEAR:
                return clearErrorMemory();

            case PM_READ:
                return readPowerManagementData();

            case NOX_REGEN_REQUEST:
                return noxRegenRequest();
            case NOX_REGEN_END_REQUEST:
                return noxRegenEndRequest();

            // Reached only by a constant that has no case above; all nine current constants have
            // one.
            default:
                throw new UnsupportedOperationException("Unsupported job " + job);
        }
    }

    /**
     * Lists every job, including those whose handlers throw UnsupportedOperationException in this
     * class; Job.values() returns a fresh array on each call.
     */
    public Job[] jobs() {
        return Job.values();
    }

    /**
     * Throws here; execute(Job.DPF_DETAILS) only works where a subclass overrides this.
     */
    public JobResult dpfStatus() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here, and execute(Job) never calls it; callers reach it directly.
     */
    public NoxStatusJobResult noxStatus() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here; DPF_REGEN_REQUEST through execute fails unless a subclass overrides this.
     */
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here; NOX_REGEN_REQUEST through execute fails unless a subclass overrides this.
     */
    public JobResult noxRegenRequest() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here; NOX_REGEN_END_REQUEST through execute fails unless a subclass overrides this.
     */
    public JobResult noxRegenEndRequest() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here; DPF_REGEN_CANCEL_REQUEST through execute fails unless a subclass overrides
     * this.
     */
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        throw new UnsupportedOperationException();
    }

    /**
     * Default answer; engines without the filter must override it to return false.
     */
    public boolean hasDpf() {
        return true;
    }

    /**
     * Default answer; engines with NOx handling must override it to return true.
     */
    public boolean hasNox() {
        return false;
    }

    /**
     * Reads two power-management fields, field 2 first and then field 1, and returns both in one
     * result. Each field starts with -1 in every value, so a field that is not supported or fails
     * to read comes back as all -1. Only a field-2 failure changes the job status; a field-1
     * failure is swallowed. The response status stays RESPONSE_OK in every case.
     */
    public PowerManagementDataResult readPowerManagementData() throws IOException, EcuException {
        // -1 marks the mileage as not read; it stays -1 if field 1 is unsupported or its read or
        // parse throws.
        PowerManagementField1Data f1Data = new PowerManagementField1Data();
        f1Data.setMileageOnLastBatteryReplacement(-1);

        // -1 in capacity, state of charge and state of health marks each as not read.
        PowerManagementField2Data f2Data = new PowerManagementField2Data();
        f2Data.setCapacity(-1);
        f2Data.setSoc(-1);
        f2Data.setSoh(-1);

        // Starts as OK; only the field-2 catch blocks below lower it.
        PowerManagementDataResult res = new PowerManagementDataResult(JobStatus.OK, ResponseStatus.RESPONSE_OK);

        // One formatter, built with this unit's address, frames both field requests; -15 is passed
        // to it unchanged.
        TelegramFormatter can = new TelegramFormatterCan(getEcuAddr(), -15);
        // Field 2 goes first, so its status is settled before field 1 is tried, and a field-2
        // failure does not stop the field-1 read.
        if (isPowerManagementField2Supported()) {
            try {
                byte[] rFieldDataReq = can.format(getPmField2Request());
                // On success the whole default object is replaced by the parsed one; if parsing
                // throws, the -1 defaults stay.
                f2Data = parseField2Response(adapter.sendReceive(rFieldDataReq, 9));
            } catch (EcuNoResponseException e) {
                // A no-response failure is reported as NO_RESPONSE; any other exception, including
                // a parse failure, falls to ERROR below.
                res.setJobStatus(JobStatus.NO_RESPONSE);
            } catch (Exception e) {
                res.setJobStatus(JobStatus.ERROR);
            }
        }
        // Any exception here leaves the -1 defaults and the job status as field 2 left it, so a
        // caller sees a field-1 failure only as -1 values.
        if (isPowerManagementField1Supported()) {
            try {
                byte[] rFieldDataReq = can.format(getPmField1Request());
                f1Data = parseField1Response(adapter.sendReceive(rFieldDataReq, 9));
            } catch (Exception e) {
                // ignore
            }
        }
        // Both fields are always set, either as parsed or as the -1 defaults.
        res.setField1(f1Data);
        res.setField2(f2Data);
        return res;
    }

    /**
     * A 32-bit unsigned choice spec whose two choices, deactivation and activation, come from
     * ComponentActivationEnum values and descriptions. Being static and protected, subclasses can
     * share it in their live-data tables.
     */
    protected static final LiveDataSpecification COMP_CTRL_STATUS_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0,
            1., 0.,
            new ChoiceDataFormatter.Builder()
                    .add(ComponentActivationEnum.DEACTIVATION.getVal(), ComponentActivationEnum.DEACTIVATION.getDescription())
                    .add(ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription())
                    .build());


    //region ctrl
    public JobResult startInjectorsAdjustmentsTestMode() throws IOException, EcuException {
        // Sends nothing and always reports OK; readInjectorsAdjustments calls it when testParams
        // is true, so a subclass that needs a real test mode overrides it.
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, null);
    }

    /**
     * Sends nothing and always reports OK; readInjectorsAdjustments calls it in a finally block
     * after a test-mode read.
     */
    public JobResult stopInjectorsAdjustmentsTestMode() throws IOException, EcuException {
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, null);
    }


    /**
     * Builds a new array on every call, so a caller may change the returned bytes without
     * affecting later calls.
     */
    protected byte[] getInjAdjPrcStartCommand() {
        return HexString.toBytes("83 12 F1 31 85 00");
    }

    /**
     * Like the start command, a new array on every call.
     */
    protected byte[] getInjAdjPrcEndCommand() {
        return HexString.toBytes("82 12 F1 32 85");
    }


    // region Live Data parameters
    public enum LiveDataRequest implements pl.pw.edek.interf.ecu.EcuDataParameter {
        /**
         * Each constant carries a resource key, a unit, a value type, a printf-style format
         * (default "%.1f") and a hidden flag (default false). The key, not the constant name, is
         * used for the display name, so constants that share a key, such as the two disa.actuator
         * entries or the mixture adaption variants, show the same label and differ only in unit or
         * format.
         */
        BatteryVoltage("battery.voltage", MeasurementUnit.VOLT, LiveDataType.NUMBER),
        BatteryVoltageIbs("battery.voltage.ibs", MeasurementUnit.VOLT, LiveDataType.NUMBER),
        BatteryCurrent("battery.current", MeasurementUnit.AMPERE, LiveDataType.NUMBER),
        GeneratorCurrent("generator.current", MeasurementUnit.AMPERE, LiveDataType.NUMBER),

        /**
         * "%.0f" prints whole numbers, for example 812.6 as "813".
         */
        Rpm("rpm", MeasurementUnit.RPM, LiveDataType.NUMBER, "%.0f"),
        Mileage("mileage", MeasurementUnit.KM, LiveDataType.NUMBER, "%.0f"),
        CoolantTemperature("coolant.temperature", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        CoolantTemperature2("coolant.temperature2", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        CoolerOutletTemperature("cooler.outlet.temperature", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        OilTemperature("oil.temperature", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        OilTemperature2("oil.temperature.2", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        OilPressureActual("oil.pressure", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        OilPressureExpected("oil.pressure.expected", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),

        AirMassActual("air.mass.actual", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%.0f"),
        AirMassExpected("air.mass.expected", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%.0f"),
        AirMassKgh("air.mass.kgh", MeasurementUnit.KGH, LiveDataType.NUMBER, "%.0f"),
        AirMassKgh2("air.mass.kgh.2", MeasurementUnit.KGH, LiveDataType.NUMBER, "%.0f"),
        AirMassKghSecondary("air.mass.kgh.secondary", MeasurementUnit.KGH, LiveDataType.NUMBER, "%.0f"),
        AirMassExpectedKgh("air.mass.expected.kgh", MeasurementUnit.KGH, LiveDataType.NUMBER, "%.0f"),
        AtmosphericPressure("atmospheric.pressure", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        IntakeAbsolutePressure("intake.absolute.pressure", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        IntakeAbsolutePressure2("intake.absolute.pressure.2", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        BoostPressureActual("boost.pressure.actual", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        BoostPressureActualBank2("boost.pressure.actual.2", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        BoostPressureExpected("boost.pressure.expected", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        TurbochargerLowPressureBoostPressureExpected("low.pressure.turbo.boost.pressure.expected", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),

        RailPressureActual("rail.pressure.actual", MeasurementUnit.BAR, LiveDataType.NUMBER, "%.0f"),
        RailPressureExpected("rail.pressure.expected", MeasurementUnit.BAR, LiveDataType.NUMBER, "%.0f"),
        RailPressureHpa1("rail.pressure.hpa.1", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        RailPressureHpa2("rail.pressure.hpa.2", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        FuelPressure("fuel.pressure", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        FuelPressureLowStage("fuel.pressure.low.stage", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),

        PreSupplyFuelPumpRateActual("pre.supply.fuel.pump.rate", MeasurementUnit.LH, LiveDataType.NUMBER, "%.0f"),
        PreSupplyFuelPumpActivationPct("pre.supply.fuel.pump.activation.pct", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        AirInletFlapActivationPct("air.inlet.flap.activation.pct", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        InjectionQuantity("injection.quantity", MeasurementUnit.MG_STK, LiveDataType.NUMBER),
        InjectionQuantityCyl1("injection.quantity.cyl1", MeasurementUnit.MG_STK, LiveDataType.NUMBER),
        InjectionQuantityCyl2("injection.quantity.cyl2", MeasurementUnit.MG_STK, LiveDataType.NUMBER),
        InjectionQuantityCyl3("injection.quantity.cyl3", MeasurementUnit.MG_STK, LiveDataType.NUMBER),
        InjectionQuantityCyl4("injection.quantity.cyl4", MeasurementUnit.MG_STK, LiveDataType.NUMBER),
        InjectionQuantityCyl5("injection.quantity.cyl5", MeasurementUnit.MG_STK, LiveDataType.NUMBER),
        InjectionQuantityCyl6("injection.quantity.cyl6", MeasurementUnit.MG_STK, LiveDataType.NUMBER),
        InjectionQuantityMm3("injection.quantity.mm3", MeasurementUnit.MM3, LiveDataType.NUMBER),
        InjectionQuantityLh("injection.quantity.lh", MeasurementUnit.LH, LiveDataType.NUMBER),

        InjectionQuantityExpected("injection.quantity.expected", MeasurementUnit.MG_STK, LiveDataType.NUMBER),

        InjectionQuantityMs("injection.time.ms.cyl.1", MeasurementUnit.MSEC, LiveDataType.NUMBER),
        InjectionMainDuration("injection.main.duration.1", MeasurementUnit.USEC, LiveDataType.NUMBER, "%.1f"),
        InjectionPreDuration("injection.pre.duration.1", MeasurementUnit.USEC, LiveDataType.NUMBER, "%.1f"),
        InjectionMainStartAngle("injection.main.start.angle.1", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),

        ExhaustGasTempCat1("exhaust.gas.temp.cat.1", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        ExhaustGasTempCat2("exhaust.gas.temp.cat.2", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        ExhaustGasTempAfterCat1("exhaust.gas.temp.after.cat1", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        ExhaustGasTempAfterCat2("exhaust.gas.temp.after.cat2", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        ExhaustGasTempDpf("exhaust.gas.temp.dpf", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        ExhaustGasTempAfterEgrCooler("exhaust.gas.temp.after.egr.cooler", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        CoolantTempBeforeEgrCooler("coolant.temp.before.egr.cooler", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),

        DpfRegenerationRequested("dpf.regeneration.requested", MeasurementUnit.NONE, LiveDataType.BOOLEAN),
        DpfRegenerationActive("dpf.regeneration.active", MeasurementUnit.NONE, LiveDataType.BOOLEAN),
        DpfRegenerationLocked("dpf.regeneration.locked", MeasurementUnit.NONE, LiveDataType.BOOLEAN),
        DpfRegenerationInterrupted("dpf.regeneration.interrupted", MeasurementUnit.NONE, LiveDataType.BOOLEAN),
        DpfNumberOfSuccessfulRegenerations("dpf.number.of.successful.regenerations", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        DpfSootMass("dpf.soot.mass", MeasurementUnit.GRAM, LiveDataType.NUMBER, "%.1f"),
        DpfSootMassSimulated("dpf.soot.mass.simulated", MeasurementUnit.GRAM, LiveDataType.NUMBER, "%.1f"),
        DpfAshMass("dpf.ash.mass", MeasurementUnit.GRAM, LiveDataType.NUMBER, "%.1f"),
        DpfDiffPressure("dpf.diff.pressure", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.1f"),
        DpfDiffPressureCorrected("dpf.diff.pressure.corrected", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        /**
         * The fifth argument sets hidden to true; the flag is only stored here and read through
         * isHidden.
         */
        DpfDiffPressureMeasured("dpf.diff.pressure.measured", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f", true),
        DpfDiffPressureOffset("dpf.diff.pressure.offset", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        ExhaustPressureBeforeDpf("exhaust.pressure.before.dpf", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),
        ExhaustPressureBeforeTurbine("exhaust.pressure.before.turbine", MeasurementUnit.HPA, LiveDataType.NUMBER, "%.0f"),


        DpfDistSinceSuccessfulReg("dpf.dist.since.successful.reg", MeasurementUnit.KM, LiveDataType.NUMBER, "%.0f"),
        DpfAvgDistBetweenReg("dpf.avg.dist.between.reg", MeasurementUnit.KM, LiveDataType.NUMBER, "%.0f"),
        DpfTotalRemainingDistance("dpf.total.remaining.distance", MeasurementUnit.KM, LiveDataType.NUMBER, "%.0f"),
        DpfDistanceOnReplacement("dpf.distance.on.replacement", MeasurementUnit.KM, LiveDataType.NUMBER, "%.0f"),

        Lambda1("lambda.1", MeasurementUnit.EMPTY, LiveDataType.NUMBER, "%.2f"),
        Lambda2("lambda.2", MeasurementUnit.EMPTY, LiveDataType.NUMBER, "%.2f"),
        LambdaExpected1("lambda.expected.1", MeasurementUnit.EMPTY, LiveDataType.NUMBER, "%.2f"),
        LambdaExpected2("lambda.expected.2", MeasurementUnit.EMPTY, LiveDataType.NUMBER, "%.2f"),
        LambdaVoltage1("lambda.voltage.1", MeasurementUnit.VOLT, LiveDataType.NUMBER, "%.2f"),
        LambdaVoltage2("lambda.voltage.2", MeasurementUnit.VOLT, LiveDataType.NUMBER, "%.2f"),
        LambdaVoltageAfterCat1("lambda.voltage.after.cat.1", MeasurementUnit.VOLT, LiveDataType.NUMBER, "%.2f"),
        LambdaVoltageAfterCat2("lambda.voltage.after.cat.2", MeasurementUnit.VOLT, LiveDataType.NUMBER, "%.2f"),

        LambdaIntegrator1("lambda.integrator.1", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),
        LambdaIntegrator2("lambda.integrator.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),
        LambdaAdaptionOffsetBank1("lambda.adaption.offset.bank.1", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%.2f"),
        LambdaAdaptionOffsetBank2("lambda.adaption.offset.bank.2", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%.2f"),
        LambdaAdaptionOffsetMsBank1("lambda.adaption.offset.ms.bank.1", MeasurementUnit.MSEC, LiveDataType.NUMBER, "%.2f"),
        LambdaAdaptionOffsetMsBank2("lambda.adaption.offset.ms.bank.2", MeasurementUnit.MSEC, LiveDataType.NUMBER, "%.2f"),
        LambdaAdaptionMultiplicationBank1("lambda.adaption.multiplication.bank.1", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),
        LambdaAdaptionMultiplicationBank2("lambda.adaption.multiplication.bank.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),

        LambdaResistanceBeforeCat1("lambda.resistance.before.cat.1", MeasurementUnit.OHM, LiveDataType.NUMBER, "%.1f"),
        LambdaResistanceBeforeCat2("lambda.resistance.before.cat.2", MeasurementUnit.OHM, LiveDataType.NUMBER, "%.1f"),
        LambdaResistanceAfterCat1("lambda.resistance.after.cat.1", MeasurementUnit.OHM, LiveDataType.NUMBER, "%.1f"),
        LambdaResistanceAfterCat2("lambda.resistance.after.cat.2", MeasurementUnit.OHM, LiveDataType.NUMBER, "%.1f"),

        MixtureAdditiveAdaptionBank1("mixture.additive.adaption.bank.1", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),
        MixtureAdditiveAdaptionBank2("mixture.additive.adaption.bank.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),

        MixtureAdditiveAdaptionMsBank1("mixture.additive.adaption.bank.1", MeasurementUnit.MSEC, LiveDataType.NUMBER, "%.2f"),
        MixtureAdditiveAdaptionMsBank2("mixture.additive.adaption.bank.2", MeasurementUnit.MSEC, LiveDataType.NUMBER, "%.2f"),
        MixtureAdditiveAdaptionMgBank1("mixture.additive.adaption.bank.1", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%.2f"),
        MixtureAdditiveAdaptionMgBank2("mixture.additive.adaption.bank.2", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%.2f"),

        MixtureMultiplicativeAdaptionBank1("mixture.multiplicative.adaption.bank.1", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),
        MixtureMultiplicativeAdaptionBank2("mixture.multiplicative.adaption.bank.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),

        CorrectionInjectionTimeBank1("correction.injection.time.bank.1", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),
        CorrectionInjectionTimeBank2("correction.injection.time.bank.1", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.2f"),
        IgnitionAngleCyl1("ignition.angle.cyl.1", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.2f"),
        OutputIgnitionAngleCyl1("output.ignition.angle.cyl.1", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        OutputIgnitionAngleCyl2("output.ignition.angle.cyl.2", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        OutputIgnitionAngleCyl3("output.ignition.angle.cyl.3", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        OutputIgnitionAngleCyl4("output.ignition.angle.cyl.4", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),

        IgnitionRetardAvg("ignition.retard", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),

        AirTemperature("air.temperature.maf", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        AirTemperature2("air.temperature.maf.2", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        AirAmbientTemperature("air.ambient.temperature", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.1f"),
        AirIntakeTemperature("air.intake.temperature", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        AirIntakeTemperature2("air.intake.temperature.2", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        AirChargedTemperature("air.charged.temperature", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        VehicleSpeed("vehicle.speed", MeasurementUnit.KMH, LiveDataType.NUMBER, "%.0f"),

        NOxConcentration1("nox.concentration.1", MeasurementUnit.PPM, LiveDataType.NUMBER),
        NOxConcentration2("nox.concentration.2", MeasurementUnit.PPM, LiveDataType.NUMBER),
        NOxAgingFactor("nox.aging.factor", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.2f"),
        NOxSulphurMass("nox.sulphur.mass", MeasurementUnit.MG, LiveDataType.NUMBER),
        NOxSulphurMassHiRes("nox.sulphur.mass.hi.res", MeasurementUnit.MG, LiveDataType.NUMBER),
        NOxDistanceSinceDesulphurization("nox.distance.since.desulphurization", MeasurementUnit.KM, LiveDataType.NUMBER),
        /**
         * The four-argument constructor with a boolean sets hidden while keeping the default
         * "%.1f" format.
         */
        NOxRegenerationRequested("nox.regeneration.requested", MeasurementUnit.NONE, LiveDataType.BOOLEAN, true),
        OperatingMode("operating.mode", MeasurementUnit.EMPTY, LiveDataType.STRING, "%.0f"),
            /**
             * Same key as OperatingMode but hidden, so both display under the same name.
             */
            OperatingModeForCtrl("operating.mode", MeasurementUnit.EMPTY, LiveDataType.STRING, "%.0f", true),
            OperatingModeForCtrlExpected("operating.mode.expected", MeasurementUnit.EMPTY, LiveDataType.STRING, "%.0f", true),

        DesulphurizationStatus("desulphurization.status", MeasurementUnit.NONE, LiveDataType.STRING, "%.0f"),
        CatalystStatus("catalyst.status", MeasurementUnit.NONE, LiveDataType.STRING, "%.0f"),


        TurbochargerActuator("turbocharger.actuator.control", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        TurbochargerActuator2("turbocharger.actuator.control.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        TurbochargerWastegateActuator("turbocharger.wastegate.actuator.control", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        TurbochargerWastegateActuator2("turbocharger.wastegate.actuator.control.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        TurbochargerLowPressureActuator("turbocharger.low.pressure.actuator.control", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        TurbochargerHighPressureActuator("turbocharger.high.pressure.actuator.control", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        TurbochargerActuatorPosition("turbocharger.actuator.position", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),

        EgrActuator("egr.actuator.control", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        EgrActuator2("egr.actuator.control.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        EgrActuatorPosition("egr.actuator.position", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        SwirlFlapsActuator("swirl.flaps.actuator", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        FuelTemperature("fuel.temperature", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        GlowPlugsPowerConsumption("glow.plugs.power.consumption", MeasurementUnit.WATT, LiveDataType.NUMBER, "%.0f"),
        GlowPlugsActivationPct("glow.plugs.activation.pct", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        GlowPlugRelayActivationStatus("glow.plug.relay.activation.status", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        FuelPumpPwm("fuel.pump.pwm", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        FuelQuantityControlValve("fuel.quantity.control.valve", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        RailPressureValveControl("rail.pressure.valve.control", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        FuelLevel("fuel.level", MeasurementUnit.LTR, LiveDataType.NUMBER, "%.2f"),
        FuelConsumptionUl("fuel.consumption", MeasurementUnit.LTRU, LiveDataType.NUMBER, "%.0f"),
        RailPressureValveActivationPct("rail.pressure.valve.activation.pct", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),

        OilLevel("oil.level", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.1f"),
        OilLevelShortTerm("oil.level.short.term", MeasurementUnit.MM, LiveDataType.NUMBER, "%.1f"),
        OilLevelLongTerm("oil.level.long.term", MeasurementUnit.MM, LiveDataType.NUMBER, "%.1f"),

        ElectricFanPwm("electric.fan.pwm", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),
        ThermostatPwm("thermostat.pwm", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),

        TransmissionOilTemp("transmission.oil.temp", MeasurementUnit.DEG_C, LiveDataType.NUMBER, "%.0f"),
        TransmissionActualGear("transmission.actual.gear", MeasurementUnit.EMPTY, LiveDataType.NUMBER, "%.0f"),

        AccelerationPedalPos("acceleration.pedal.pos", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        AccelerationPedalVoltage("acceleration.pedal.voltage", MeasurementUnit.VOLT, LiveDataType.NUMBER, "%.0f"),
        TorqueActual("torque.actual", MeasurementUnit.NM, LiveDataType.NUMBER, "%.0f"),
        TorqueExpected("torque.expected", MeasurementUnit.NM, LiveDataType.NUMBER, "%.0f"),
        TorqueInternalActual("torque.internal.actual", MeasurementUnit.NM, LiveDataType.NUMBER, "%.0f"),
        TorqueInternalExpected("torque.internal.expected", MeasurementUnit.NM, LiveDataType.NUMBER, "%.0f"),

        CamshaftAdaptationIntake("camshaft.adaptation.intake", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        CamshaftAdaptationExhaust("camshaft.adaptation.exhaust", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        CamshaftPositionIntake("camshaft.position.intake", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        CamshaftPositionExhaust("camshaft.position.exhaust", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        CamshaftPositionIntakeExpected("camshaft.position.intake.expected", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        CamshaftPositionExhaustExpected("camshaft.position.exhaust.expected", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),

        CamshaftActuatorIntake("camshaft.actuator.intake", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),
        CamshaftActuatorExhaust("camshaft.actuator.exhaust", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),
        VvtPositionBank1("vvt.position.bank.1", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),
        VvtPositionBank2("vvt.position.bank.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),
        VvtPositionExpectedBank1("vvt.position.expected.bank.1", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),
        VvtPositionExpectedBank2("vvt.position.expected.bank.2", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.1f"),
        VvlEccentricShaftAngleBank1("eccentric.shaft.angle.bank.1", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),
        VvlEccentricShaftAngleExpectedBank1("eccentric.shaft.angle.expected.bank.1", MeasurementUnit.DEG, LiveDataType.NUMBER, "%.1f"),

        OperatingHoursCounter("operating.hours.counter", MeasurementUnit.HOUR, LiveDataType.NUMBER, "%.2f"),
        DisaActuator("disa.actuator", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        /**
         * Same key as DisaActuator; the two differ only in unit, percent versus no unit.
         */
        DisaActuatorOnOff("disa.actuator", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),

        ThrottleBodyPosition("throttle.body.position", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),
        ThrottleBodyPositionExpected("throttle.body.position.expected", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f"),

        WaterPumpRotationSpeed("water.pump.rotation.speed", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        WaterPumpRotationSpeedExpected("water.pump.rotation.speed.expected", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),

        /**
         * Hidden, with "%.2f" printing 6.456 as "6.46".
         */
        FuelConsumptionAvg("fuel.consumption.avg", MeasurementUnit.L100KM, LiveDataType.NUMBER, "%.2f", true),

        // battery
        BatteryStateOfCharge("battery.soc", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f", true),
        /**
         * Hidden like the other battery entries except BatteryCapacityRemaining, which passes
         * false explicitly.
         */
        BatteryStateOfHealth("battery.soh", MeasurementUnit.PCT, LiveDataType.NUMBER, "%.0f", true),
        BatteryCapacity("battery.capacity", MeasurementUnit.AH, LiveDataType.NUMBER, "%.0f", true),
        BatteryCapacityRemaining("battery.capacity.remaining", MeasurementUnit.AH, LiveDataType.NUMBER, "%.0f", false),
        BatteryMileageOnLastReplacement("battery.mileage.on.last.replacement", MeasurementUnit.KM, LiveDataType.NUMBER, "%.0f", true),

        MisfiresOverLifetimeCyl1("misfires.over.lifetime.cyl.1", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        MisfiresOverLifetimeCyl2("misfires.over.lifetime.cyl.2", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        MisfiresOverLifetimeCyl3("misfires.over.lifetime.cyl.3", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        MisfiresOverLifetimeCyl4("misfires.over.lifetime.cyl.4", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        MisfiresOverLifetimeCyl5("misfires.over.lifetime.cyl.5", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        MisfiresOverLifetimeCyl6("misfires.over.lifetime.cyl.6", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        MisfiresOverLifetimeCyl7("misfires.over.lifetime.cyl.7", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),
        MisfiresOverLifetimeCyl8("misfires.over.lifetime.cyl.8", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.0f"),

        // user defined
        UserDefined1("user.defined.param.1", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.1f", false),
        /**
         * All four user-defined slots are visible and print one decimal; MotorEcu keeps user
         * commands in a map keyed by each command's request.
         */
        UserDefined2("user.defined.param.2", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.1f", false),
        UserDefined3("user.defined.param.3", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.1f", false),
        UserDefined4("user.defined.param.4", MeasurementUnit.NONE, LiveDataType.NUMBER, "%.1f", false),

        /**
         * "%+.2f" always prints a sign, so 0.5 shows as "+0.50" and -0.5 as "-0.50".
         */
        Cylinder1AdjAmtMgStk("cylinder1.adj.amt.mg.stk", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder2AdjAmtMgStk("cylinder2.adj.amt.mg.stk", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder3AdjAmtMgStk("cylinder3.adj.amt.mg.stk", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder4AdjAmtMgStk("cylinder4.adj.amt.mg.stk", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder5AdjAmtMgStk("cylinder5.adj.amt.mg.stk", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder6AdjAmtMgStk("cylinder6.adj.amt.mg.stk", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder7AdjAmtMgStk("cylinder7.adj.amt.mg.stk", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder8AdjAmtMgStk("cylinder8.adj.amt.mg.stk", MeasurementUnit.MG_STK, LiveDataType.NUMBER, "%+.2f", true),

        /**
         * Unitless correction factors for up to twelve cylinders, printed with a sign and three
         * decimals, for example "+0.012".
         */
        Cylinder1Adj("cylinder1.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder2Adj("cylinder2.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder3Adj("cylinder3.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder4Adj("cylinder4.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder5Adj("cylinder5.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder6Adj("cylinder6.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder7Adj("cylinder7.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder8Adj("cylinder8.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder9Adj("cylinder9.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder10Adj("cylinder10.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder11Adj("cylinder11.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),
        Cylinder12Adj("cylinder12.adj", MeasurementUnit.NONE, LiveDataType.NUMBER, "%+.3f", true),

        /**
         * Same keys as the CylinderNAdj entries, so they share display names but report in cubic
         * millimetres with two decimals.
         */
        Cylinder1AdjMm3("cylinder1.adj", MeasurementUnit.MM3, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder2AdjMm3("cylinder2.adj", MeasurementUnit.MM3, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder3AdjMm3("cylinder3.adj", MeasurementUnit.MM3, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder4AdjMm3("cylinder4.adj", MeasurementUnit.MM3, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder5AdjMm3("cylinder5.adj", MeasurementUnit.MM3, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder6AdjMm3("cylinder6.adj", MeasurementUnit.MM3, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder7AdjMm3("cylinder7.adj", MeasurementUnit.MM3, LiveDataType.NUMBER, "%+.2f", true),
        Cylinder8AdjMm3("cylinder8.adj", MeasurementUnit.MM3, LiveDataType.NUMBER, "%+.2f", true),

        /**
         * The semicolon ends the constant list; a new constant must go above it.
         */
        ;

        /**
         * Lookup key for the live-data resource bundle; getName passes it in.
         */
        private String key;
        private MeasurementUnit unit;
        private LiveDataType type;
        /**
         * Initialised before any constructor body runs, so constructors without a format argument
         * keep "%.1f".
         */
        private String format = "%.1f";
        /**
         * False unless a constructor with a hidden argument sets it.
         */
        private boolean hidden;

        /**
         * Base constructor that the other three chain to; format and hidden keep their defaults.
         */
        LiveDataRequest(String key, MeasurementUnit unit, LiveDataType type) {
            this.key = key;
            this.unit = unit;
            this.type = type;
        }

        /**
         * Sets only hidden on top of the base; the format stays "%.1f".
         */
        LiveDataRequest(String key, MeasurementUnit unit, LiveDataType type, boolean hidden) {
            this(key, unit, type);
            this.hidden = hidden;
        }

        /**
         * Sets only the format; hidden stays false.
         */
        LiveDataRequest(String key, MeasurementUnit unit, LiveDataType type, String format) {
            this(key, unit, type);
            this.format = format;
        }

        /**
         * Chains through the format constructor, then sets hidden, so both are applied.
         */
        LiveDataRequest(String key, MeasurementUnit unit, LiveDataType type, String format, boolean hidden) {
            this(key, unit, type, format);
            this.hidden = hidden;
        }

        @Override
        public String getKey() {
            return key;
        }

        /**
         * Looked up on every call, so the name follows whatever the live-data bundle holds for
         * this key.
         */
        @Override
        public String getName() {
            return ResourceBundles.LIVE_DATA.getString(key);
        }

        @Override
        public MeasurementUnit getUnit() {
            return unit;
        }

        @Override
        public LiveDataType getType() {
            return type;
        }

        @Override
        public String getFormat() {
            return format;
        }

        /**
         * Default false; set only by constructors that take the boolean.
         */
        public boolean isHidden() {
            return hidden;
        }

        /**
         * Matches the Java constant name exactly and case-sensitively, not the resource key; for
         * example "Rpm" returns Rpm but "rpm" returns null. A null or unknown name also returns
         * null instead of throwing, unlike valueOf.
         */
        public static LiveDataRequest ofNullable(String name) {
            for (LiveDataRequest req : LiveDataRequest.values()) {
                if (req.name().equals(name)) return req;
            }

            return null;
        }
    }

    /**
     * Returns a two-element array: index 0 holds the actual reading and index 1 the expected one,
     * or null when there is no paired expected reading that the unit supports. Parameters missing
     * from the unit's command table are rejected with a RuntimeException before anything is sent.
     */
    public LiveDataResponse[] getActualAndExpectedLiveData(LiveDataRequest m) throws IOException, EcuException {
        // The check covers only the requested parameter; the paired expected one is checked
        // separately through isSupported.
        if (!getEcuLiveDataCommands().containsKey(m)) {
            throw new RuntimeException("Unsupported command " + m);
        }
        // Example: RailPressureActual is paired with RailPressureExpected, so if the unit supports
        // both they are fetched together; Rpm has no pair and goes to the single read at the end.
        if (ACTUAL_EXPECTED_MAP.containsKey(m) && isSupported(ACTUAL_EXPECTED_MAP.get(m))) {
            LiveDataRequest expMeasure = ACTUAL_EXPECTED_MAP.get(m);
            try {
                // Both readings are requested in one block so they come from the same moment; the
                // results are taken out of the map by key.
                Map<EcuDataParameter, LiveDataResponse> multi =
                        getLiveDataBlock(Arrays.asList(m, expMeasure));
                return new LiveDataResponse[]{multi.get(m), multi.get(expMeasure)};
            } catch (EcuNoResponseException e) {
                // If the combined request gets no answer, each reading is retried on its own. Any
                // other exception, or a failure in these retries, propagates to the caller.
                return new LiveDataResponse[]{getLiveDataBlock(m), getLiveDataBlock(expMeasure)};
            }
        }
        // Unpaired or unsupported pairs read only the actual value; index 1 is null.
        return new LiveDataResponse[]{getLiveDataBlock(m), null};
    }

    /**
     * Pairs each actual reading with its expected one, for example TorqueActual with
     * TorqueInternalExpected. It is filled once in the static block below. A LinkedHashMap keeps
     * insertion order, so supportsActualExpected tests keys in the order they were put. The map is
     * public and mutable, so changes by other code affect every instance.
     */
    public static final Map<LiveDataRequest, LiveDataRequest> ACTUAL_EXPECTED_MAP = new LinkedHashMap<>();

    /**
     * The order here sets the order of getInjectorsAdjustmentsRequests and of the one-by-one reads
     * in injectorsAdjustmentsInSeries. The 28 entries come in three groups: mg per stroke for 8
     * cylinders, unitless for 12, and cubic millimetres for 8.
     */
    private static final EcuDataParameter[] INJ_ADJ_REQS = {

            LiveDataRequest.Cylinder1AdjAmtMgStk,
            LiveDataRequest.Cylinder2AdjAmtMgStk,
            LiveDataRequest.Cylinder3AdjAmtMgStk,
            LiveDataRequest.Cylinder4AdjAmtMgStk,
            LiveDataRequest.Cylinder5AdjAmtMgStk,
            LiveDataRequest.Cylinder6AdjAmtMgStk,
            LiveDataRequest.Cylinder7AdjAmtMgStk,
            LiveDataRequest.Cylinder8AdjAmtMgStk,

            LiveDataRequest.Cylinder1Adj,
            LiveDataRequest.Cylinder2Adj,
            LiveDataRequest.Cylinder3Adj,
            LiveDataRequest.Cylinder4Adj,
            LiveDataRequest.Cylinder5Adj,
            LiveDataRequest.Cylinder6Adj,
            LiveDataRequest.Cylinder7Adj,
            LiveDataRequest.Cylinder8Adj,
            LiveDataRequest.Cylinder9Adj,
            LiveDataRequest.Cylinder10Adj,
            LiveDataRequest.Cylinder11Adj,
            LiveDataRequest.Cylinder12Adj,

            LiveDataRequest.Cylinder1AdjMm3,
            LiveDataRequest.Cylinder2AdjMm3,
            LiveDataRequest.Cylinder3AdjMm3,
            LiveDataRequest.Cylinder4AdjMm3,
            LiveDataRequest.Cylinder5AdjMm3,
            LiveDataRequest.Cylinder6AdjMm3,
            LiveDataRequest.Cylinder7AdjMm3,
            LiveDataRequest.Cylinder8AdjMm3,
    };

    static {
        // Runs once when the class is loaded, after the map field above is initialised, because
        // static initialisers run in text order; moving this block above the field declaration
        // would make put fail with NullPointerException.
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.AirMassActual, LiveDataRequest.AirMassExpected);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.AirMassKgh, LiveDataRequest.AirMassExpectedKgh);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.BoostPressureActual, LiveDataRequest.BoostPressureExpected);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.RailPressureActual, LiveDataRequest.RailPressureExpected);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.InjectionQuantity, LiveDataRequest.InjectionQuantityExpected);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.OilPressureActual, LiveDataRequest.OilPressureExpected);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.Lambda1, LiveDataRequest.LambdaExpected1);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.Lambda2, LiveDataRequest.LambdaExpected2);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.CamshaftPositionIntake, LiveDataRequest.CamshaftPositionIntakeExpected);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.CamshaftPositionExhaust, LiveDataRequest.CamshaftPositionExhaustExpected);
        // The torque pair uses the internal expected value, not TorqueExpected.
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.TorqueActual, LiveDataRequest.TorqueInternalExpected);
        ACTUAL_EXPECTED_MAP.put(LiveDataRequest.ThrottleBodyPosition, LiveDataRequest.ThrottleBodyPositionExpected);
    }
    // endregion

    public boolean supportsInjectorsCorrections() {
        // Rebuilds the filtered list on every call, so the answer follows the current command
        // table; true as soon as one of the 28 parameters is supported.
        return getInjectorsAdjustmentsRequests().size() > 0;
    }

    /**
     * True if the unit supports at least one actual reading that has a pair; the expected side is
     * not checked here, unlike in getActualAndExpectedLiveData.
     */
    public boolean supportsActualExpected() {
        for (LiveDataRequest k : ACTUAL_EXPECTED_MAP.keySet()) if (getEcuLiveDataCommands().containsKey(k)) return true;
        return false;
    }



    /**
     * Defaults to no test mode, one combined request, and no extra parameters.
     */
    public CompositeLiveDataResponse readInjectorsAdjustments() throws IOException, EcuException {
        return readInjectorsAdjustments(false, true, Collections.emptyList());
    }

    /**
     * Like the no-argument form, but reads the extra parameters in the same combined request.
     */
    public CompositeLiveDataResponse readInjectorsAdjustments(List<EcuDataParameter> additionalParams) throws IOException, EcuException {
        return readInjectorsAdjustments(false, true, additionalParams);
    }

    /**
     * Optionally wraps the read in the test mode, then reads either in one combined request or one
     * parameter at a time.
     */
    public CompositeLiveDataResponse readInjectorsAdjustments(boolean testParams, boolean parallel, List<EcuDataParameter> additionalParams) throws IOException, EcuException {
        // If starting the test mode throws, the try below is never entered, so the stop call is
        // skipped too.
        if (testParams) {
            startInjectorsAdjustmentsTestMode();
        }

        // The finally block below makes the stop call run even when the read throws, so a started
        // test mode is always ended.
        try {
            if (parallel) {
                return injectorsAdjustmentsInParallel(additionalParams);
            } else {
                return injectorsAdjustmentsInSeries(additionalParams);
            }
        } finally {
            // Exceptions from the stop call replace any exception thrown by the read.
            if (testParams) {
                stopInjectorsAdjustmentsTestMode();
            }
        }
    }

    /**
     * Sends every supported adjustment parameter plus the extra ones in one block request; any
     * exception from that request propagates and no partial result is returned.
     */
    protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(List<EcuDataParameter> additionalParams) throws IOException, EcuException {
        CompositeLiveDataResponse comp = new CompositeLiveDataResponse(JobStatus.OK, ResponseStatus.RESPONSE_OK);
        // Copies the filtered list so that appending the extras does not touch the list built by
        // getInjectorsAdjustmentsRequests.
        List<EcuDataParameter> allDataParameters = new ArrayList<>(getInjectorsAdjustmentsRequests());

        allDataParameters.addAll(additionalParams);

        // An extra parameter that is also an adjustment parameter is listed twice; the result map
        // holds it under one key.
        Map<EcuDataParameter, LiveDataResponse> datas = getLiveDataBlock(allDataParameters);

        comp.setLiveData(datas);
        return comp;
    }

    /**
     * Sends one request per parameter, adjustment parameters first and then the extras, adding
     * each answer as it arrives. An exception on any read aborts the loop and discards the answers
     * collected so far.
     */
    protected CompositeLiveDataResponse injectorsAdjustmentsInSeries(List<EcuDataParameter> additionalParams) throws IOException, EcuException {
        List<EcuDataParameter> fcv = getInjectorsAdjustmentsRequests();
        CompositeLiveDataResponse comp = new CompositeLiveDataResponse(JobStatus.OK, ResponseStatus.RESPONSE_OK);

        // Follows the order of INJ_ADJ_REQS, filtered to what the unit supports.
        for (EcuDataParameter p : fcv) {
            LiveDataResponse resp = getLiveDataBlock(p);
            comp.addLiveData(p, resp);
        }

        // Extras follow in the caller's order; an empty list adds nothing.
        for (EcuDataParameter p : additionalParams) {
            LiveDataResponse resp = getLiveDataBlock(p);
            comp.addLiveData(p, resp);
        }
        return comp;
    }
    // endregion

    @Override
    public JobResult execute(JobRequestType jobRequestType, double... params) throws IOException, EcuException {
        // SF_READ_VIN is handled here and its params are ignored; every other job type goes to the
        // superclass.
        if (JobRequestType.SF_READ_VIN.equals(jobRequestType)) {
            return sfReadVin(getServiceFunction(jobRequestType));
        } else {
            return super.execute(jobRequestType, params);
        }
    }

    /**
     * Sends the VIN job, then builds text from two byte ranges of the response: indices 56 to 65
     * (10 characters), then 6 to 12 (7 characters), giving 17 characters in that order. A response
     * shorter than 66 bytes throws ArrayIndexOutOfBoundsException. Each byte is turned into its
     * hex text by HexString.asString and parsed back in base 16 to a char.
     */
    protected JobResult sfReadVin(JobRequest job) throws IOException, EcuException {
        JobResult result = super.execute(job);
        byte[] rBytes = result.getResponse();
        StringBuilder sb = new StringBuilder("");
        // The later range comes first in the string; swapping the two loops would change the order
        // of the characters.
        for (int i = 56; i <= 65; i++) {
            sb.append((char) Integer.parseInt(HexString.asString(rBytes[i]), 16));
        }
        // The upper bound is inclusive, so this range adds 7 characters, not 6.
        for (int i = 6; i <= 12; i++) {
            sb.append((char) Integer.parseInt(HexString.asString(rBytes[i]), 16));
        }
        // Keeps the status, request and response of the raw job and adds the assembled text as the
        // result value.
        return new JobResult(result.getJobStatus(), result.getResponseStatus(), sb.toString(), result.getRequest(), result.getResponse());
    }

    /**
     * Filters INJ_ADJ_REQS down to the parameters present in the unit's live-data command table
     * and keeps the table's order. An empty list means the unit supports no injector corrections.
     */
    public List<EcuDataParameter> getInjectorsAdjustmentsRequests() {
        // 12 is only the starting capacity; the list grows if more of the 28 candidates are
        // supported.
        List<EcuDataParameter> rv = new ArrayList<>(12);
        for (EcuDataParameter d : INJ_ADJ_REQS) {
            if (getEcuLiveDataCommands().containsKey(d)) {
                rv.add(d);
            }
        }
        return rv;
    }

    /**
     * Builds a choice formatter that maps each integer value to its adaptation's description,
     * adding entries in the map's iteration order; an empty map gives a formatter with no choices.
     */
    public static ChoiceDataFormatter toChoice(Map<EngineAdaptation, Integer> adapts) {
        ChoiceDataFormatter.Builder choiceBuilder = new ChoiceDataFormatter.Builder();
        for (Map.Entry<EngineAdaptation, Integer> e : adapts.entrySet()) {
            choiceBuilder.add(e.getValue(), e.getKey().getDescription());
        }
        return choiceBuilder.build();
    }

    /**
     * Three bytes of an adaptation mask as one int: b2 is the highest.
     */
    protected static int adaptToInt(int b2, int b1, int b0) {
        // No masking is done, so each argument must be within 0..255; for example (0x01, 0x02,
        // 0x03) gives 0x010203, which is 66051, but a b1 of 0x1FF would spill into b2's bits.
        return b2 << 16 | b1 << 8 | b0;
    }

    /**
     * The mask with only the given bit set.
     */
    protected static int sb(int bit) {
        // For example sb(3) is 8. Java uses only the low five bits of the shift distance, so
        // sb(31) is negative and sb(32) equals sb(0), which is 1.
        return 1 << bit;
    }

    /**
     * User-defined parameters, keyed by LiveDataRequest.UserDefined1..4.
     */
    private Map<EcuDataParameter, LiveDataCommand> userDefinedLiveDataCommands = Collections.emptyMap();

    /**
     * Replaces the user-defined parameters; they are read like the ECU's own live data.
     */
    public void setUserDefinedEcuLiveDataParams(List<LiveDataCommand> commands) {
        // Commands are keyed by the parameter each one reports; if two report the same parameter,
        // the later one replaces the earlier. An empty list clears all user commands.
        Map<EcuDataParameter, LiveDataCommand> userCommands = new HashMap<>();
        for (LiveDataCommand cmd : commands) {
            userCommands.put(cmd.getRequest(), cmd);
        }
        // The field is replaced with the new map only once it is fully built, so
        // getLiveDataCommand sees either the old set or the new one, never a half-filled map.
        userDefinedLiveDataCommands = userCommands;
    }

    /**
     * Checked on every live-data lookup, so a user command overrides the base command for the same
     * parameter, not only the UserDefined slots.
     */
    @Override
    protected LiveDataCommand getLiveDataCommand(EcuDataParameter param) {
        // The initial empty map returns null here, so before any user commands are set every
        // lookup goes to the superclass.
        LiveDataCommand cmd = userDefinedLiveDataCommands.get(param);
        return cmd != null ? cmd : super.getLiveDataCommand(param);
    }

    /**
     * Address returned by getEcuAddr and given to the CAN telegram formatter for power-management
     * requests.
     */
    private static final byte ECU_ADDR = 0x12;


    /**
     * The adaptations an engine unit may report; toChoice turns a map from these to integer values
     * into display choices.
     */
    public enum EngineAdaptation {
        ADAPT_IDLE_SPEED,
        ADAPT_KNOCKING_COMBUSTION,
        ADAPT_LAMBDA_SENSORS,
        ADAPT_TANK_VENTING,
        ADAPT_INTAKE_MANIFOLD_MODEL,
        ADAPT_THROTTLE,
        ADAPT_LAMBDA_CONTROL,
        ADAPT_EGR,
        ADAPT_LOAD_CONTROL,
        ADAPT_NOX_SENSOR,
        ADAPT_NOX_CAT,
        ADAPT_SECONDARY_AIR,
        ADAPT_VOLUME_CONTROL_VALVE,
        ADAPT_OCTANE_NUMBER,
        ADAPT_LEARNED_VARIANTS,
        ADAPT_VANOS,
        ADAPT_SEGMENT_TIME,
        ADAPT_COMBUSTION_CONTROL,
        ADAPT_CYLINDER_EQUALIZATION,
        ADAPT_SMOOTH_RUNNING,
        ADAPT_PHASE_SHIFT_BANK_1,
        ADAPT_PHASE_SHIFT_BANK_2,
        ADAPT_ENERGY_BALANCE,
        ADAPT_NEUTRAL_GEAR_SENSOR,
        ADAPT_LONG_TERM_INJECTOR_AGING_BANK_1,
        ADAPT_LONG_TERM_INJECTOR_AGING_BANK_2,
        ADAPT_ELECTRIC_FUEL_PUMP,
        ADAPT_THROTTLE_JITTER_FUNCTION,
        ADAPT_CYL_INDIVIDUAL_LAMBDA_CONTROL_AT_INJECTOR_EXCHANGE_BANK_1,
        ADAPT_CYL_INDIVIDUAL_LAMBDA_CONTROL_AT_INJECTOR_EXCHANGE_BANK_2,
        ADAPT_MINIMUM_QUANTITY, ADAPT_NOX_DEW_POINT,
        ADAPT_VVT,
        ADAPT_VVT_MIN_VALVE_LIFT,
        ADAPT_AIR_MASS_SENSOR,
        ADAPT_MISFIRE,
        ADAPT_HP_FUEL_PUMP;

        /**
         * Uses the constant's name as the key into the common resource bundle, so renaming a
         * constant changes which text is found.
         */
        public String getDescription() {
            return ResourceBundles.COMMON.getString(this.name());
        }
    }
}
