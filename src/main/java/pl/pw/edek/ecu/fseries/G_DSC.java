/*
 * Models the F-series stability-control unit on top of BasicEcu, with F-series error memory
 * handling, and also implements FSeriesDscCbs5Handler. Class initialization fills a static map
 * with six live-data commands, four wheel speeds and two brake-pad sensor readings, each built
 * from one read template; getEcuLiveDataCommands returns that map. Each instance registers two
 * service functions whose related parameters are keys of the map. getEcuIdsUds supplies a table
 * linking identifier strings to variant classes.
 */
package pl.pw.edek.ecu.fseries;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_DSC;
import pl.pw.edek.ecu.dsc.variants.DSC_01;
import pl.pw.edek.ecu.dsc.variants.DSC_10;
import pl.pw.edek.ecu.dsc.variants.DSC_25;
import pl.pw.edek.ecu.dsc.variants.DSC_G11;
import pl.pw.edek.ecu.dsc.variants.DSC_G20;
import pl.pw.edek.ecu.dsc.variants.DSC_G30N;
import pl.pw.edek.ecu.dsc.variants.DSC_I1;
import pl.pw.edek.ecu.dsc.variants.IB_G05;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.cbs.FSeriesDscCbs5Handler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class G_DSC extends BasicEcu implements FSeriesDscCbs5Handler {

    /**
     * Base position added to every field offset below; for example, WheelSpeedRR sits at 6 + 6 =
     * 12.
     */
    private static final int DATA_OFEST = 0x06;

    private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();
    /**
     * Differs from the EPS read template only in its second byte; format fills it from each spec's
     * address and raw byte count.
     */
    private static final CommandTemplate LD_READ_TMPL = new CommandTemplate("83 29 F1 22 {A1} {A0}");

    /**
     * Lists the four wheel-speed parameters and is registered in the constructor; each related
     * parameter has a matching entry in LD_CMDS.
     */
    private final JobRequest SF_LIVE_DATA = new JobRequest.Builder(Ecu.JobRequestType.SF_LIVE_DATA)
            .addRelatedDataRequests(D_DSC.DscLiveDataParam.WheelSpeedFL).addRelatedDataRequests(D_DSC.DscLiveDataParam.WheelSpeedFR)
            .addRelatedDataRequests(D_DSC.DscLiveDataParam.WheelSpeedRL).addRelatedDataRequests(D_DSC.DscLiveDataParam.WheelSpeedRR)
            .build();

    /**
     * Same pattern for the two brake-pad sensor parameters.
     */
    private final JobRequest SF_BRAKE_PAD_SENSOR_STATUS = new JobRequest.Builder(Ecu.JobRequestType.SF_BRAKE_PAD_SENSOR_STATUS)
            .addRelatedDataRequests(D_DSC.DscLiveDataParam.BrakePadSensorFront)
            .addRelatedDataRequests(D_DSC.DscLiveDataParam.BrakePadSensorRear)
            .build();

    static {
        // The wheel speeds share address 0xDBE4 and sit 2 bytes apart, matching the SINT_16 width:
        // positions 6, 8, 10 and 12. Each parameter still gets its own command, because the map is
        // keyed by parameter.
        registerLiveData(D_DSC.DscLiveDataParam.WheelSpeedFL, analog(0xDBE4, DATA_OFEST + 0x00, NumberType.SINT_16, 0.01, 0));
        registerLiveData(D_DSC.DscLiveDataParam.WheelSpeedFR, analog(0xDBE4, DATA_OFEST + 0x02, NumberType.SINT_16, 0.01, 0));
        registerLiveData(D_DSC.DscLiveDataParam.WheelSpeedRL, analog(0xDBE4, DATA_OFEST + 0x04, NumberType.SINT_16, 0.01, 0));
        registerLiveData(D_DSC.DscLiveDataParam.WheelSpeedRR, analog(0xDBE4, DATA_OFEST + 0x06, NumberType.SINT_16, 0.01, 0));
        // The brake-pad sensors share address 0xDBDF as single unsigned bytes at positions 6 and
        // 7, with factor 1 and offset 0.
        registerLiveData(D_DSC.DscLiveDataParam.BrakePadSensorFront, analog(0xDBDF, DATA_OFEST + 0x00, NumberType.UINT_8, 1, 0));
        registerLiveData(D_DSC.DscLiveDataParam.BrakePadSensorRear, analog(0xDBDF, DATA_OFEST + 0x01, NumberType.UINT_8, 1, 0));
    }

    public G_DSC(CarAdapter adapter) {
        super(adapter, EcuType.G_DSC, new FSeriesErrorMemoryHandler());
        registerServiceFunction(SF_LIVE_DATA);
        registerServiceFunction(SF_BRAKE_PAD_SENSOR_STATUS);
    }

    /**
     * Builds the command text once per parameter; a second call with the same key replaces the
     * earlier entry, as HashMap.put does.
     */
    private static void registerLiveData(EcuDataParameter param, LiveDataSpecification spec) {
        LD_CMDS.put(param,
                new LiveDataCommand(
                        param,
                        LD_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()),
                        spec));
    }

    /**
     * Shorthand that fixes the position at DATA_OFEST instead of taking one.
     */
    private static AnalogValueSpec analog(int addr, NumberType type, double factor, double offset) {
        return new AnalogValueSpec(addr, type, DATA_OFEST, factor, offset);
    }

    /**
     * Takes an explicit position and passes it third to AnalogValueSpec, after the number type.
     */
    private static AnalogValueSpec analog(int addr, int pos, NumberType type, double factor, double offset) {
        return new AnalogValueSpec(addr, type, pos, factor, offset);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return LD_CMDS;
    }

    /**
     * Identifier table returned by getEcuIdsUds; one variant class can appear under several
     * identifiers, as DSC_25 and DSC_I1 do.
     */
    private static final EcuId[] IDENTIFIERS_UDS = new EcuId[] {
            EcuId.of("0F1060", DSC_01.class,    "Dynamische Stabilitätskontrolle BMW EF-62 Albrecht"),
            EcuId.of("0F1060", DSC_01.class,    "F01 Dynamische Stabilitätskontrolle BMW EF-513 Albrecht"),
            EcuId.of("0F1620", DSC_25.class,    "F25 Dynamische Stabilitätskontrolle BMW EF-512 Bergmann"),
            EcuId.of("0F1860", DSC_25.class,    "F20 Dynamische Stabilitätskontrolle BMW EF-512 Bergmann"),
            EcuId.of("0F18F0", DSC_25.class,    "F10 Dynamische Stabilitätskontrolle M5 BMW EF-512 Bergmann"),
            EcuId.of("0F1F30", DSC_25.class,    "F80 Dynamische Stabilitätskontrolle M3 BMW ZS-E-32 Lorenz"),
            EcuId.of("0F1970", DSC_I1.class,    "I01 Dynamische Stabilitätskontrolle BMW EF-513 Seidel"),
            EcuId.of("0F1C50", DSC_I1.class,    "F56 Dynamische Stabilitätskontrolle BMW EF-513 Seidel"),
            EcuId.of("0F1CE0", DSC_I1.class,    "I12 Dynamische Stabilitätskontrolle BMW EF-513 Seidel"),
            EcuId.of("0F1BD0", DSC_10.class,    "F10 Dynamische Stabilitätskontrolle BMW EF-513 Albrecht"),
            EcuId.of("0F2100", DSC_G11.class,   "G11 Dynamische Stabilitätskontrolle BMW EF-513 Albrecht"),
            EcuId.of("0F2500", IB_G05.class,    "G05 Integriertes Bremssystem (Bremsregelsystem) BMW EF-513 Vogt"),
            EcuId.of("0F2510", DSC_G20.class,   "G20 Dynamische Stabilitätskontrolle BMW EF-512 Hartung"),
            EcuId.of("0F2850", DSC_G30N.class,  "G30LCI Dynamische Stabilitätskontrolle EBC460 SP2018 BMW EF-511 Albrecht"),
    };

    @Override
    protected EcuId[] getEcuIdsUds() {
        return IDENTIFIERS_UDS;
    }
}
