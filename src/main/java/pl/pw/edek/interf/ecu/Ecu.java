/*
 * Holds the behaviour every ECU shares: it keeps the adapter, an error memory handler and the
 * service functions keyed by job type, turns parameters into adapter requests, and turns replies
 * into unit-converted LiveDataResponse values. A subclass supplies getEcuType and its live data
 * command map and registers service functions and adaptation reads; identification, fault memory
 * and block requests then take their addresses from getEcuType. Reading a list of parameters
 * splits it into single requests and size-limited blocks, and definedBlock remembers the last
 * block definition so rereading the same list skips the define step. CBS resets join the function
 * map lazily, on the first lookup.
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

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.ecu.dde.GenericMotorEcu;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.cbs.CbsHandler;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.LiveDataValueExtractor;
import pl.pw.edek.interf.livedata.units.ConversionResult;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.interf.livedata.units.UnitsConverter;
import pl.pw.edek.resources.ResourceBundles;

/**
 * Base of every ECU: service functions registered by job type, live data and adaptation values
 * read through the adapter, fault memory through an ErrorMemoryHandler and identification through
 * EcuDetector. Block reading follows the LiveDataBlockAdapter methods the subclass inherits.
 */
public abstract class Ecu implements LiveDataBlockAdapter {

    /**
     * Source address of every request sent by this tester.
     */
    private static final byte TESTER_ADDR = (byte) 0xF1;
    /**
     * One shared zero-length array for the default id lookups; being empty, it can be handed out
     * to every caller.
     */
    private static final EcuId[] NO_ECU_IDS = new EcuId[0];
    /**
     * A positive answer without data: header and service id.
     */
    private static final int MIN_ACK_LENGTH = 4;

    /**
     * Replaceable through setAdapter; every send reads this field at call time, so later requests
     * go through whichever adapter is set.
     */
    protected CarAdapter adapter;

    /**
     * Fixed at construction; the one-argument constructor supplies an ESeriesErrorMemoryHandler.
     */
    private final ErrorMemoryHandler emHandler;
    /**
     * Registration order is the order the functions are listed in.
     */
    private final Map<JobRequestType, JobRequest> serviceFunctions = new LinkedHashMap<>();
    /**
     * Set once the CBS functions are added, so later lookups do not add them again and overwrite
     * functions registered since under the same types.
     */
    private boolean cbsFunctionsRegistered;
    /**
     * Fallback for getLiveDataCommand when the subclass's live data map has no command for a
     * parameter.
     */
    private final Map<EcuDataParameter, LiveDataCommand> adaptationCommands = new HashMap<>();
    /**
     * Specifications of the block currently defined in the ECU, null when none is.
     */
    private List<LiveDataSpecification> definedBlock;
    /**
     * Only stored through setEcuId; nothing in this class assigns it, including ident.
     */
    private String ecuId;

    public Ecu(CarAdapter adapter) {
        // Defaults the fault memory handling to ESeriesErrorMemoryHandler.
        this(adapter, new ESeriesErrorMemoryHandler());
    }

    public Ecu(CarAdapter adapter, ErrorMemoryHandler emHandler) {
        this.adapter = adapter;
        this.emHandler = emHandler;
    }

    /**
     * Every address this class uses comes from the returned type, so it must be answerable
     * whenever ident, a fault memory job or a block read runs.
     */
    public abstract EcuType getEcuType();

    /**
     * Called on every parameter lookup and not cached here; it must not return null, because
     * getLiveDataCommand calls get on the result directly.
     */
    protected abstract Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands();

    public byte getEcuAddr() {
        return getEcuType().getEcuAddress();
    }

    /**
     * The simple class name, so each subclass is named after itself without overriding this.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    public void setAdapter(CarAdapter adapter) {
        this.adapter = adapter;
    }

    public String getEcuId() {
        return ecuId;
    }

    public void setEcuId(String ecuId) {
        this.ecuId = ecuId;
    }

    public boolean isGeneric() {
        // True for GenericMotorEcu and any of its subclasses.
        return this instanceof GenericMotorEcu;
    }

    // region identification
    protected EcuId[] getEcuIds() {
        // No known ids by default; a subclass overrides only the lookups for the protocols it can
        // be identified by.
        return NO_ECU_IDS;
    }

    protected EcuId[] getEcuIdsUds() {
        return NO_ECU_IDS;
    }

    protected EcuId[] getEcuIdsDs2() {
        return NO_ECU_IDS;
    }

    protected EcuId[] getEcuIdsKwpOld() {
        return NO_ECU_IDS;
    }

    public EcuIdentJobResult ident() throws IOException, EcuException {
        // A fresh EcuDetector gets all four id lists plus this ECU's address, its master's address
        // and the tester address on each call; the result is returned, not stored in ecuId.
        return new EcuDetector(getEcuIds(), getEcuIdsUds(), getEcuIdsDs2(), getEcuIdsKwpOld())
                .identify(adapter, getEcuType(), getEcuAddr(), getEcuType().getMasterEcuAddress(), TESTER_ADDR);
    }
    // endregion

    /**
     * Initialises the adapter; the ECU itself is first addressed by the jobs.
     */
    public JobResult init() throws IOException {
        // The status rests only on the adapter's boolean: false gives ERROR_GENERAL, and an
        // IOException passes through to the caller.
        if (adapter.initialization()) {
            return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK);
        }
        return new JobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL);
    }

    // region error memory
    /**
     * Name of the fault description file, fault-codes/&lt;name&gt;.csv.
     */
    protected String getFaultCodesFileName() {
        // So a class named IHKA87 reads IHKA87.csv unless it overrides this method.
        return getClass().getSimpleName();
    }

    public FaultMemory readErrorMemory() throws IOException {
        // Delegates with this ECU's address, its master's address and the tester address; the
        // handler does all protocol work and parsing.
        return emHandler.readErrorMemory(adapter, getEcuAddr(), getEcuType().getMasterEcuAddress(), TESTER_ADDR,
                getFaultCodesFileName());
    }

    public JobResult clearErrorMemory() throws IOException {
        return emHandler.clearErrorMemory(adapter, getEcuAddr(), getEcuType().getMasterEcuAddress(), TESTER_ADDR);
    }

    public JobResult clearErrorMemoryFunctional() throws IOException {
        // Sent without any ECU address, only the tester's; whether the handler supports this is
        // reported by isFunctionalJobSupported.
        return emHandler.clearErrorMemoryFunctional(adapter, TESTER_ADDR);
    }

    public boolean isFunctionalJobSupported() {
        return emHandler.isFunctionalJobSupported();
    }
    // endregion

    // region service functions
    /**
     * A function of the same type registered earlier is replaced.
     */
    protected void registerServiceFunction(JobRequest jobRequest) {
        // Keyed by the job's own type; replacing a type in a LinkedHashMap keeps its original
        // position in the listing order.
        serviceFunctions.put(jobRequest.getRequestType(), jobRequest);
    }

    protected void unregisterServiceFunction(JobRequestType type) {
        // A CBS type removed before the first lookup comes back, because
        // registerCbsServiceFunctions adds all CBS functions on that first lookup.
        serviceFunctions.remove(type);
    }

    public JobRequest getServiceFunction(JobRequestType type) {
        // CBS functions are added before the lookup so they are found even on the very first call.
        registerCbsServiceFunctions();
        return serviceFunctions.get(type);
    }

    public List<JobRequestType> getServiceFunctionRequests() {
        registerCbsServiceFunctions();
        // A copy of the keys in registration order; changing the returned list leaves the
        // registered functions untouched.
        return new ArrayList<>(serviceFunctions.keySet());
    }

    /**
     * CBS resets are added on first use, not in the constructor: the handler builds them from
     * getEcuType(), which a subclass may only answer once its own constructor has run.
     */
    private void registerCbsServiceFunctions() {
        // The flag is set before the loop, so if getCbsServiceFunctions throws, the CBS functions
        // are not tried again on later lookups.
        if (!cbsFunctionsRegistered && this instanceof CbsHandler) {
            cbsFunctionsRegistered = true;
            for (JobRequest jobRequest : ((CbsHandler) this).getCbsServiceFunctions()) {
                registerServiceFunction(jobRequest);
            }
        }
    }

    /**
     * Runs the registered function of this type. A type with no function gives an ERROR result.
     */
    public JobResult execute(JobRequestType type, double... params) throws IOException, EcuException {
        JobRequest jobRequest = getServiceFunction(type);
        // An unknown type is reported as an ERROR result rather than an exception.
        if (jobRequest == null) {
            return new JobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL);
        }
        return execute(jobRequest, params);
    }

    /**
     * Fills the parameters in, then sends the commands in order, waiting delayMs between two of
     * them. The result holds the last request and its response; a job without commands sends
     * nothing and is OK.
     */
    public JobResult execute(JobRequest jobRequest, double... params) throws IOException, EcuException {
        // Values go into the request before getCmds is read below.
        jobRequest.setParametersValues(params);
        byte[] request = null;
        byte[] response = null;
        for (byte[] cmd : jobRequest.getCmds()) {
            // request is null only before the first command, so waits fall between commands, never
            // before the first or after the last; three commands with delayMs 500 wait 1000 ms in
            // all.
            if (request != null && jobRequest.getDelayMs() > 0) {
                sleep(jobRequest.getDelayMs());
            }
            request = cmd;
            // Each reply replaces the previous one and every command is given the same minimum
            // length; only the last request and reply reach the result.
            response = adapter.sendReceive(cmd, jobRequest.getMinResponseLength());
        }
        // OK whenever no exception was thrown; the reply bytes are not inspected here.
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
    }

    public JobResult beforeJob(JobRequestType type) throws IOException, EcuException {
        JobRequest jobRequest = getServiceFunction(type);
        // Precondition: the type must be registered, as getServiceFunction returns null for an
        // unknown one and, unlike execute, no ERROR result is made here.
        return send(jobRequest.getBeforeCmd(), jobRequest.getMinResponseLength());
    }

    public JobResult cleanUpJob(JobRequestType type) throws IOException, EcuException {
        // Same precondition as beforeJob: the type must have a registered function.
        return cleanUpJob(getServiceFunction(type));
    }

    public JobResult cleanUpJob(JobRequest jobRequest) throws IOException, EcuException {
        return send(jobRequest.getCleanUpCmd(), jobRequest.getMinResponseLength());
    }

    /**
     * A null command sends nothing and is OK.
     */
    private JobResult send(byte[] cmd, int minResponseLength) throws IOException, EcuException {
        if (cmd == null) {
            // Lets jobs without a before or clean-up command go through the same path.
            return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK);
        }
        byte[] response = adapter.sendReceive(cmd, minResponseLength);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
    }

    private static void sleep(long ms) {
        try {
            // An interrupt only shortens the wait; the job goes on with the next command.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
    // endregion

    // region adaptations
    protected CommandTemplate getAdaptationReadTemplate() {
        // Null by default; an ECU that registers adaptations by address must override this, since
        // formatAdaptationCommand calls format on the result.
        return null;
    }

    protected byte[] formatAdaptationCommand(int addr) {
        return getAdaptationReadTemplate().format(addr);
    }

    /**
     * The read command is built from the specification's address.
     */
    protected void registerAdaptationRequest(AdaptationRequest request, LiveDataSpecification spec) {
        // The specification's address is formatted into the ECU's adaptation read template, so the
        // template must exist before any such registration.
        registerAdaptationRequest(request, new LiveDataCommand(request, formatAdaptationCommand(spec.getAddr()), spec));
    }

    protected void registerAdaptationRequest(AdaptationRequest request, String hexCmd, LiveDataSpecification spec) {
        // The command is given as hex text and not built from a template.
        registerAdaptationRequest(request, new LiveDataCommand(request, hexCmd, spec));
    }

    protected void registerAdaptationRequest(AdaptationRequest request, LiveDataCommand cmd) {
        // Registering the same request again replaces its earlier command.
        adaptationCommands.put(request, cmd);
    }
    // endregion

    // region live data
    /**
     * Position of the first value in a live data reply.
     */
    public int getEcuLiveDataOffset() {
        return LiveDataSpecification.DATA_OFFSET_DEFAULT;
    }

    /**
     * A negative specification offset (no own position) means the ECU's position.
     */
    protected int getLiveDataOffset(int specOffset) {
        // For example, -1 becomes getEcuLiveDataOffset(), while 0 or 5 are used as given.
        return specOffset < 0 ? getEcuLiveDataOffset() : specOffset;
    }

    /**
     * Live data commands first, then adaptation reads.
     */
    protected LiveDataCommand getLiveDataCommand(EcuDataParameter param) {
        LiveDataCommand cmd = getEcuLiveDataCommands().get(param);
        // A parameter found in both maps is read with its live data command, never the adaptation
        // one.
        return cmd != null ? cmd : adaptationCommands.get(param);
    }

    public boolean isSupported(EcuDataParameter param) {
        return getLiveDataCommand(param) != null;
    }

    public boolean isSupportedInBlockMode(EcuDataParameter param) {
        LiveDataCommand cmd = getLiveDataCommand(param);
        // A parameter with no command is never in block mode, and neither is any parameter when
        // the ECU has no block support.
        return isLiveDataBlockSupported() && cmd != null && isBlockCommand(cmd);
    }

    /**
     * True for a command with no bytes of its own and for one that is the definition of a block
     * holding just its value: both are read through the block.
     */
    private boolean isBlockCommand(LiveDataCommand cmd) {
        // The second case rebuilds the one-value definition request and compares it byte for byte
        // with the command; with no define template only the empty command qualifies.
        return cmd.getCmd().length == 0 || (getLiveDataDefineBlockTemplate() != null
                && Arrays.equals(cmd.getCmd(), getDefineBlockRequest(getEcuAddr(), TESTER_ADDR,
                Collections.singletonList(cmd.getSpecification()))));
    }

    public LiveDataResponse getLiveDataBlock(EcuDataParameter param) throws IOException, EcuException {
        LiveDataCommand cmd = getLiveDataCommand(param);
        if (cmd == null) {
            // Unsupported parameters throw instead of giving a null or empty response.
            throw new IllegalArgumentException("Unsupported live data parameter " + param);
        }
        LiveDataSpecification spec = cmd.getSpecification();
        // Minimum reply length is the value's offset plus its raw size, e.g. offset 3 and a 2-byte
        // value give 5.
        int minLength = getLiveDataOffset(spec.getDataOffset()) + spec.getRawDataType().getNoOfBytes();
        byte[] response;
        if (isBlockCommand(cmd)) {
            // Read as a block of this single value, which reuses the definition when it is already
            // in place.
            response = readBlock(Collections.singletonList(spec), minLength);
        } else {
            // A command with its own bytes is sent as it is and answered directly.
            response = adapter.sendReceive(cmd.getCmd(), minLength);
        }
        return processLiveData(cmd, response);
    }

    /**
     * Parameters that can go in a block are read in blocks of at most getLiveDataBlockSizeLimit()
     * values; the others, and all of them when the ECU has no blocks, one at a time.
     */
    public Map<EcuDataParameter, LiveDataResponse> getLiveDataBlock(List<? extends EcuDataParameter> params)
            throws IOException, EcuException {
        // Values that can't go in a block enter the map first, in input order, then the block
        // values in input order, so the input's interleaving is not kept.
        Map<EcuDataParameter, LiveDataResponse> result = new LinkedHashMap<>();
        List<EcuDataParameter> blockParams = new ArrayList<>();
        for (EcuDataParameter param : params) {
            if (isSupportedInBlockMode(param)) {
                blockParams.add(param);
            } else {
                result.put(param, getLiveDataBlock(param));
            }
        }
        // Must be positive whenever a block parameter exists, since the loop advances by it.
        int limit = getLiveDataBlockSizeLimit();
        for (int from = 0; from < blockParams.size(); from += limit) {
            // For example, 7 parameters with a limit of 3 give the ranges 0 to 3, 3 to 6 and 6 to
            // 7.
            List<EcuDataParameter> part = blockParams.subList(from, Math.min(from + limit, blockParams.size()));
            List<LiveDataCommand> cmds = new ArrayList<>(part.size());
            List<LiveDataSpecification> specs = new ArrayList<>(part.size());
            int length = 0;
            for (EcuDataParameter param : part) {
                LiveDataCommand cmd = getLiveDataCommand(param);
                cmds.add(cmd);
                specs.add(cmd.getSpecification());
                // Total raw bytes of the chunk, added to the offset below to form the minimum
                // reply length.
                length += cmd.getSpecification().getRawDataType().getNoOfBytes();
            }
            // The first specification's offset stands for the whole chunk when the minimum reply
            // length is worked out.
            byte[] response = readBlock(specs, getLiveDataOffset(specs.get(0).getDataOffset()) + length);
            // values follow one another in the order they were defined
            int position = 0;
            for (int i = 0; i < part.size(); i++) {
                LiveDataSpecification spec = specs.get(i);
                // Each value starts at its own offset plus the bytes before it; with offset 3 and
                // values of 2, 1 and 4 bytes they are read at 3, 5 and 6.
                result.put(part.get(i), toLiveDataResponse(cmds.get(i), response, getLiveDataOffset(spec.getDataOffset()) + position));
                position += spec.getRawDataType().getNoOfBytes();
            }
        }
        return result;
    }

    /**
     * Defines the block unless it is already defined (clearing the old one first), then reads it.
     * Without block support the definition is sent every time.
     */
    private byte[] readBlock(List<LiveDataSpecification> specs, int minLength) throws IOException, EcuException {
        int addr = getEcuAddr();
        // List equality compares specifications in order, so the same parameters in another order
        // count as a new block; without block support definedBlock stays null and this is always
        // true.
        if (!isLiveDataBlockSupported() || !specs.equals(definedBlock)) {
            byte[] clearRequest = getClearBlockRequest(addr, TESTER_ADDR);
            // An empty clear request means the ECU needs no clearing, and nothing is sent.
            if (clearRequest.length > 0) {
                adapter.sendReceive(clearRequest, MIN_ACK_LENGTH);
            }
            // Cleared before the definition is sent, so if sending throws, the next read defines
            // the block again.
            definedBlock = null;
            byte[] response = adapter.sendReceive(getDefineBlockRequest(addr, TESTER_ADDR, specs),
                    blockDefinitionReturnsLiveData() ? minLength : MIN_ACK_LENGTH);
            if (isLiveDataBlockSupported()) {
                // Stored as a copy, so later changes to the list passed in cannot make a different
                // block compare equal.
                definedBlock = new ArrayList<>(specs);
            }
            if (blockDefinitionReturnsLiveData()) {
                // The definition reply already holds the values, so no separate read request is
                // sent.
                return response;
            }
        }
        // Reached when the block was already defined, or after a definition whose reply holds no
        // values.
        return adapter.sendReceive(getReadBlockRequest(addr, TESTER_ADDR), minLength);
    }

    /**
     * Forgets the defined block, so the next block read clears it and defines it anew.
     */
    public void clearLiveDataBlock() {
        definedBlock = null;
    }

    protected LiveDataResponse processLiveData(LiveDataCommand cmd, byte[] response) throws IOException, EcuException {
        // Uses the command's own offset, or the ECU's when the specification has none.
        return toLiveDataResponse(cmd, response, getLiveDataOffset(cmd.getSpecification().getDataOffset()));
    }

    /**
     * The value is converted to the configured units; the text is the specification's own.
     */
    private LiveDataResponse toLiveDataResponse(LiveDataCommand cmd, byte[] response, int offset) {
        // The offset moves by one for a long-header reply, e.g. offset 3 in a reply starting 0x80
        // is read at 4.
        LiveDataValueExtractor.LiveDataValue value = cmd.getSpecification().parse(response, offset + headerShift(response));
        // The configured units are fetched on every call, so a change of units applies from the
        // next reading on.
        ConversionResult converted = UnitsConverter.convert(cmd.getUnit(), value.getValue(),
                EdekConfig.getInstance().getUnits());
        LiveDataResponse liveDataResponse = new LiveDataResponse(cmd.getName(), converted.getValue(),
                converted.getUnit().getLabel(), value.getStr());
        // The raw reply is kept with the converted value.
        liveDataResponse.setResponse(response);
        return liveDataResponse;
    }

    /**
     * A KWP/DCAN body over 63 bytes has a length byte after the addresses (first byte 0x80 or 0xB8),
     * which moves the data one byte on, as the error memory handlers also read it.
     */
    private int headerShift(byte[] response) {
        // A null protocol counts as not DS2, so the shift can still apply.
        boolean ds2 = adapter.getProtocol() != null && adapter.getProtocol().getType() == ProtocolType.DS2;
        // DS2 replies and empty replies are never shifted.
        return !ds2 && response.length > 0 && (response[0] == (byte) 0x80 || response[0] == (byte) 0xB8) ? 1 : 0;
    }
    // endregion

    public enum JobSeverity {
        READ_OLNY,
        MEDIUM,
        UNSAFE
    }

    /**
     * Service function types. Name and info come from the JOBS bundle; READ_OLNY jobs only show
     * their related values, UNSAFE ones are offered in expert mode only.
     */
    public enum JobRequestType {
        /**
         * Each key names the JOBS bundle entry for getName and, with .info added, the one for
         * getInfo.
         */
        SF_ADAPTATIONS_VALUES("adaptations.values", JobSeverity.READ_OLNY),
        SF_ADAPT_RESET_LAMBDA_SENSOR("adapt.reset.lambda.sensor", JobSeverity.MEDIUM),
        SF_AIR_INLET_FLAP_ANALOG_CTRL("air.inlet.flap.analog.ctrl", JobSeverity.MEDIUM),
        SF_AIR_INLET_FLAP_CTRL("air.inlet.flap.ctrl", JobSeverity.MEDIUM),
        SF_BATTERY_REGISTRATION("battery.registration", JobSeverity.MEDIUM),
        SF_BRAKE_PAD_SENSOR_STATUS("brake.pad.sensor.status", JobSeverity.READ_OLNY),
        /**
         * Type of the per-component jobs reached through another job; never listed.
         */
        SF_COMP0NENT_CTRL("component.ctrl", JobSeverity.MEDIUM, true),
        SF_CONTROL_UNIT_RESET("control.unit.reset", JobSeverity.UNSAFE),
        SF_DISA1_CONTROL("disa1.control", JobSeverity.MEDIUM),
        SF_DISA2_CONTROL("disa2.control", JobSeverity.MEDIUM),
        SF_DME_CAS_SYNC("dme.cas.sync", JobSeverity.UNSAFE),
        SF_DPF_ADAPTATIONS_RESET("dpf.adaptations.reset", JobSeverity.MEDIUM),
        SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET("dpf.pressure.sensor.adaptations.reset", JobSeverity.MEDIUM),
        SF_EGR_ACTUATOR_CTRL("egr.actuator.ctrl", JobSeverity.MEDIUM),
        SF_EGR_ADAPTATIONS_SET("egr.adaptations.set", JobSeverity.UNSAFE),
        SF_EGR_RATE_ADAPTATIONS_SET("egr.rate.adaptations.set", JobSeverity.UNSAFE),
        SF_EGS_ADAPTATION_RESET("egs.adaptation.reset", JobSeverity.MEDIUM),
        SF_EGS_LEARNING_RESET("egs.learning.reset", JobSeverity.MEDIUM),
        SF_EGS_TEMPERATURE_READ("egs.temperature.read", JobSeverity.MEDIUM),
        SF_EHC_MANUAL_CTRL("ehc.manual.ctrl", JobSeverity.MEDIUM),
        SF_EMF_INSTALLATION_MODE_RESET("emf.installation.mode.reset", JobSeverity.MEDIUM),
        SF_EMF_INSTALLATION_MODE_SET("emf.installation.mode.set", JobSeverity.UNSAFE),
        SF_EMF_RETRACT("emf.retract", JobSeverity.MEDIUM),
        SF_ENGINE_ADAPT_ALL_RESET("engine.adapt.all.reset", JobSeverity.MEDIUM),
        SF_ENGINE_ADAPT_RESET_1("engine.adapt.reset.1", JobSeverity.MEDIUM),
        SF_ENGINE_ADAPT_RESET_2("engine.adapt.reset.2", JobSeverity.MEDIUM),
        SF_ENGINE_FAN_CONTROL("engine.fan.control", JobSeverity.MEDIUM),
        SF_ENGINE_MOUNT_CONTROL("engine.mount.control", JobSeverity.MEDIUM),
        SF_EXHAUST_FLAP_CONTROL("exhaust.flap.control", JobSeverity.MEDIUM),
        SF_GLOW_PLUG_RELAY_CTRL("glow.plug.relay.ctrl", JobSeverity.MEDIUM),
        SF_IDLE_SPEED_ADJUST("idle.speed.adjust", JobSeverity.UNSAFE),
        SF_IMA_CODING("ima.coding", JobSeverity.UNSAFE),
        SF_JBE_AUX_WATER_PUMP_ACTIVATE("jbe.aux.water.pump.activate", JobSeverity.MEDIUM),
        SF_JBE_OPEN_TAILGATE("jbe.open.tailgate", JobSeverity.MEDIUM),
        SF_JBE_OPEN_TAILGATE_WINDOW("jbe.open.tailgate.window", JobSeverity.MEDIUM),
        SF_LIVE_DATA("live.data", JobSeverity.READ_OLNY),
        SF_LMV_ADAPTATIONS_RESET("lmv.adaptations.reset", JobSeverity.MEDIUM),
        SF_LMV_CALIBRATION("lmv.calibration", JobSeverity.UNSAFE),
        SF_LMV_INITIAL_CALIBRATION("lmv.initial.calibration", JobSeverity.UNSAFE),
        SF_LMV_WEAR_CALIBRATION("lmv.wear.calibration", JobSeverity.UNSAFE),
        SF_MAF_ADAPTATIONS_RESET("maf.adaptations.reset", JobSeverity.MEDIUM),
        SF_OPERATING_MODE_CTRL("operating.mode.ctrl", JobSeverity.UNSAFE),
        SF_PRE_SUPPLY_PUMP_CTRL("pre.supply.pump.ctrl", JobSeverity.MEDIUM),
        SF_PRE_SUPPLY_PUMP_FPC_CTRL("pre.supply.pump.fpc.ctrl", JobSeverity.MEDIUM),
        SF_READ_VIN("read.vin", JobSeverity.MEDIUM),
        SF_RLS_INIT("rls.init", JobSeverity.MEDIUM),
        SF_RPA_RESET("rpa.reset", JobSeverity.MEDIUM),
        SF_SERVICE_RESET_BRAKES_FRONT("service.reset.brakes.front", JobSeverity.MEDIUM),
        SF_SERVICE_RESET_BRAKES_REAR("service.reset.brakes.rear", JobSeverity.MEDIUM),
        SF_SERVICE_RESET_BRAKE_FLUID("service.reset.brake.fluid", JobSeverity.MEDIUM),
        SF_SERVICE_RESET_DPF_ADDITIVE("service.reset.dpf.additive", JobSeverity.MEDIUM),
        SF_SERVICE_RESET_OIL("service.reset.oil", JobSeverity.MEDIUM),
        SF_SERVICE_RESET_STATUTORY_INSPECTION("service.reset.statutory.inspection", JobSeverity.MEDIUM),
        SF_SERVICE_RESET_VEHICLE_CHECK("service.reset.vehicle.check", JobSeverity.MEDIUM),
        SF_SET_DATE_TIME("set.date.time", JobSeverity.MEDIUM),
        SF_SHORT_CIRCUIT_RESET("short.circuit.reset", JobSeverity.MEDIUM),
        SF_SHORT_CIRCUIT_RESET_2("short.circuit.reset.2", JobSeverity.MEDIUM),
        SF_SLEEP_MODE_ALL("sleep.mode.all", JobSeverity.UNSAFE),
        SF_STEERING_ANGLE_ADJUST("steering.angle.adjust", JobSeverity.UNSAFE),
        SF_SWIRL_FLAPS_ACTUATOR_CONTROL("swirl.flaps.actuator.control", JobSeverity.MEDIUM),
        SF_THROTTLE_BODY_CONTROL("throttle.body.control", JobSeverity.MEDIUM),
        SF_TURBOCHARGER_ACTUATOR_CTRL("turbocharger.actuator.ctrl", JobSeverity.MEDIUM);

        /**
         * Names and infos are looked up on every call rather than stored in the constants.
         */
        private static final ResourceBundles BUNDLE = ResourceBundles.JOBS;

        private final String key;
        private final JobSeverity severity;
        private final boolean hidden;

        JobRequestType(String key, JobSeverity severity) {
            // The two-argument form makes a listed type, with hidden set to false.
            this(key, severity, false);
        }

        JobRequestType(String key, JobSeverity severity, boolean hidden) {
            this.key = key;
            this.severity = severity;
            this.hidden = hidden;
        }

        public String getName() {
            return BUNDLE.getString(key);
        }

        public String getInfo() {
            // For example, the key read.vin is described by the entry read.vin.info.
            return BUNDLE.getString(key + ".info");
        }

        public JobSeverity getSeverity() {
            return severity;
        }

        public boolean isHidden() {
            return hidden;
        }

        /**
         * Matches the constant name; null for an unknown name or null.
         */
        public static JobRequestType ofNullable(String name) {
            // Linear scan on the exact, case-sensitive name; unlike valueOf it gives null instead
            // of throwing, so "SF_READ_VIN" matches and "sf_read_vin" gives null.
            for (JobRequestType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Values a service function writes or reads back; also readable as live data once an ECU
     * registers a command for them.
     */
    public enum AdaptationRequest implements EcuDataParameter {
        AirInletFlapActivationRequested("air.inlet.flap.activation.requested", MeasurementUnit.NONE, LiveDataType.NUMBER),
        ControlComponent("control.component", MeasurementUnit.NONE, LiveDataType.NUMBER),
        ControlDirection("control.direction", MeasurementUnit.NONE, LiveDataType.NUMBER),
        ControlRequestedDuration("control.requested.duration", MeasurementUnit.SEC, LiveDataType.NUMBER),
        ControlValueRequestedPct("control.value.requested.pct", MeasurementUnit.PCT, LiveDataType.NUMBER),
        DpfPressureSensor1Adaptation("dpf.pressure.sensor.1.adaptation", MeasurementUnit.HPA, LiveDataType.NUMBER),
        DpfPressureSensor2Adaptation("dpf.pressure.sensor.2.adaptation", MeasurementUnit.HPA, LiveDataType.NUMBER),
        EgrActuatorRequested("egr.actuator.requested", MeasurementUnit.PCT, LiveDataType.NUMBER),
        EgrAdaptation("egr.adaptation", MeasurementUnit.NONE, LiveDataType.NUMBER),
        EgrRateAdaptation("egr.rate.adaptation", MeasurementUnit.NONE, LiveDataType.NUMBER),
        EngineAdaptation("engine.adaptation", MeasurementUnit.NONE, LiveDataType.NUMBER),
        GlowPlugRelayActivation("glow.plug.relay.activation", MeasurementUnit.NONE, LiveDataType.NUMBER),
        /**
         * The six IMA values are strings with the EMPTY unit, unlike the numeric entries around
         * them.
         */
        IMA1("ima.1", MeasurementUnit.EMPTY, LiveDataType.STRING),
        IMA2("ima.2", MeasurementUnit.EMPTY, LiveDataType.STRING),
        IMA3("ima.3", MeasurementUnit.EMPTY, LiveDataType.STRING),
        IMA4("ima.4", MeasurementUnit.EMPTY, LiveDataType.STRING),
        IMA5("ima.5", MeasurementUnit.EMPTY, LiveDataType.STRING),
        IMA6("ima.6", MeasurementUnit.EMPTY, LiveDataType.STRING),
        IdleSpeedAdjustment("idle.speed.adjustment", MeasurementUnit.RPM, LiveDataType.NUMBER),
        LampCircuitNumber("lamp.circuit.number", MeasurementUnit.NONE, LiveDataType.NUMBER),
        MafAdaptationIdle("maf.adaptation.idle", MeasurementUnit.NONE, LiveDataType.NUMBER),
        MafAdaptationLoad("maf.adaptation.load", MeasurementUnit.NONE, LiveDataType.NUMBER),
        OperatingModeRequested("operating.mode.requested", MeasurementUnit.NONE, LiveDataType.NUMBER),
        ParkingBrakeInstallationMode("parking.brake.installation.mode", MeasurementUnit.NONE, LiveDataType.NUMBER),
        PreSupplyFuelPumpRateRequested("pre.supply.fuel.pump.rate.requested", MeasurementUnit.LH, LiveDataType.NUMBER),
        PreSupplyFuelPumpRateRequestedPct("pre.supply.fuel.pump.rate.requested.pct", MeasurementUnit.PCT, LiveDataType.NUMBER),
        PreSupplyPumpRelayActivation("pre.supply.pump.relay.activation", MeasurementUnit.NONE, LiveDataType.NUMBER),
        ServiceForecastDistance("service.forecast.distance", MeasurementUnit.NONE, LiveDataType.NUMBER),
        ServiceMonth("service.month", MeasurementUnit.NONE, LiveDataType.NUMBER),
        ServiceRemainingValue("service.remaining.value", MeasurementUnit.PCT, LiveDataType.NUMBER),
        ServiceYear("service.year", MeasurementUnit.NONE, LiveDataType.NUMBER),
        SwirlFlapActuatorRequested("swirl.flap.actuator.requested", MeasurementUnit.PCT, LiveDataType.NUMBER),
        TurbochargerActuatorCompressorBypassHighPressureRequested("turbocharger.actuator.compressor.bypass.high.pressure.requested", MeasurementUnit.PCT, LiveDataType.NUMBER),
        TurbochargerActuatorCompressorBypassLowPressureRequested("turbocharger.actuator.compressor.bypass.low.pressure.requested", MeasurementUnit.PCT, LiveDataType.NUMBER),
        TurbochargerActuatorLowPressureRequested("turbocharger.actuator.low.pressure.requested", MeasurementUnit.PCT, LiveDataType.NUMBER),
        TurbochargerActuatorRequested("turbocharger.actuator.requested", MeasurementUnit.PCT, LiveDataType.NUMBER),
        TurbochargerActuatorVntHighPressure("turbocharger.actuator.vnt.high.pressure", MeasurementUnit.PCT, LiveDataType.NUMBER),
        TurbochargerActuatorVntLowPressure("turbocharger.actuator.vnt.low.pressure", MeasurementUnit.PCT, LiveDataType.NUMBER);

        /**
         * Keys resolve in the LIVE_DATA bundle, the one live data parameter names use.
         */
        private static final ResourceBundles BUNDLE = ResourceBundles.LIVE_DATA;

        private final String key;
        private final MeasurementUnit unit;
        private final LiveDataType type;

        AdaptationRequest(String key, MeasurementUnit unit, LiveDataType type) {
            this.key = key;
            this.unit = unit;
            this.type = type;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            // Resolved on each call, so the name follows the bundle text for the key.
            return BUNDLE.getString(key);
        }

        @Override
        public MeasurementUnit getUnit() {
            return unit;
        }

        @Override
        public LiveDataType getType() {
            return type;
        }
    }
}
