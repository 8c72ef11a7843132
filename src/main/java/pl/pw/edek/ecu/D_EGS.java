/*
 * Models the EcuType.D_EGS unit on BasicEcu with two identifier tables. IDENTIFIERS, returned by
 * the getEcuIds override, maps pairs of code strings to classes in the egs package.
 * IDENTIFIERS_UDS, returned by the getEcuIdsUds override, maps single six-character codes to
 * classes in the egs.f package. The protected constructor lets subclasses choose their own EcuType
 * and ErrorMemoryHandler. The nested EgsLiveDataParam enum defines the transmission live-data
 * parameters, each with a resource key, unit and value type.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.egs.DKG_90;
import pl.pw.edek.ecu.egs.GS19;
import pl.pw.edek.ecu.egs.GS1912;
import pl.pw.edek.ecu.egs.GS19A;
import pl.pw.edek.ecu.egs.GS19B;
import pl.pw.edek.ecu.egs.GS19C;
import pl.pw.edek.ecu.egs.GS19D;
import pl.pw.edek.ecu.egs.GSB233;
import pl.pw.edek.ecu.egs.GSF21;
import pl.pw.edek.ecu.egs.GSF21A;
import pl.pw.edek.ecu.egs.SMG_60;
import pl.pw.edek.ecu.egs.SSG_60;
import pl.pw.edek.ecu.egs.f.DKG_10;
import pl.pw.edek.ecu.egs.f.GKEB23TU;
import pl.pw.edek.ecu.egs.f.GKEG3HY;
import pl.pw.edek.ecu.egs.f.GKEHY23;
import pl.pw.edek.ecu.egs.f.GS100A;
import pl.pw.edek.ecu.egs.f.GSAW01;
import pl.pw.edek.ecu.egs.f.GSAW02FH;
import pl.pw.edek.ecu.egs.f.GSAW02FP;
import pl.pw.edek.ecu.egs.f.GSB231;
import pl.pw.edek.ecu.egs.f.GSGE01QT;
import pl.pw.edek.ecu.egs.f.GSGE01QW;
import pl.pw.edek.ecu.egs.f.GSZFB1;
import pl.pw.edek.ecu.egs.f.GSZFBCE;
import pl.pw.edek.ecu.egs.f.GSZFBHY1;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.resources.ResourceBundles;

public class D_EGS extends BasicEcu {

  /**
   * Each entry pairs two code strings, the first being "----" in every entry, with an
   * implementation class and a description. The five 020x codes select five distinct GS19 classes.
   * This table is public, unlike IDENTIFIERS_UDS.
   */
  public static final EcuId[] IDENTIFIERS = new EcuId[]{
      EcuId.of("----", "0200", GS19.class, "E65 Getriebesteuergerät GS19"),
      EcuId.of("----", "0201", GS19A.class, "E60 Getriebesteuergerät GS19"),
      EcuId.of("----", "0202", GS19B.class, "E60 Getriebesteuergerät GS19 B"),
      EcuId.of("----", "0203", GS19C.class, "E60 Getriebesteuergerät GS19 C"),
      EcuId.of("----", "0204", GS19D.class, "E65 Getriebesteuergerät GS19 D"),

      EcuId.of("----", "0C80", GS1912.class, "E83 Getriebesteuergerät GS19.12"),
      EcuId.of("----", "0490", SSG_60.class, "E83  GS19.12"),
      EcuId.of("----", "0960", SMG_60.class, "E83  GS19.12"),
      EcuId.of("----", "0D00", GSF21.class, "E83  GS19.12"),
      EcuId.of("----", "0E20", GSF21A.class, "E83  GS19.12"),
      EcuId.of("----", "0F20", DKG_90.class, "E83  GS19.12"),
      EcuId.of("----", "1220", GSB233.class, "E83  GS19.12")
  };

  /**
   * Built with the three-argument EcuId.of, which takes one six-character code instead of the two
   * strings above. The pairs 0F2380 and 0F2388, and 0F23A0 and 0F23A8, share a description but
   * select different classes.
   */
  private static final EcuId[] IDENTIFIERS_UDS = new EcuId[]{
      EcuId.of("0F1270", GS100A.class, "F01 Getriebesteuergerät TC100 BMW EA-715 Meier"),
      EcuId.of("0F14B0", GSB231.class, "F07 Getriebesteuergerät 8HPxx BMW EA-515 Becker"),
      EcuId.of("0F14B8", GKEB23TU.class, "F15 Getriebesteuergerät 8HPxx TÜ BMW EA-515 Koch"),
      EcuId.of("0F21D0", GSZFB1.class, "G11 Getriebesteuergerät 8HPxx BMW EA-515 Wagner"),
      EcuId.of("0F1870", DKG_10.class, "F10 Doppelkupplungsgetriebe BMW ZS-E-32 Schulz"),
      EcuId.of("0F1890", GKEHY23.class, "F10 Getriebesteuergerät 8Pxx BMW EA-515 Hoffmann"),
      EcuId.of("0F21E0", GSZFBHY1.class, "G11 Getriebesteuergerät 8P75H Gen3 Hybrid BMW EA-515 Wagner"),
      EcuId.of("0F1C80", GSAW01.class, "F56 Automatikgetriebe 6 / 8-Gang Front / Quer BMW EA-515 Richter"),
      EcuId.of("0F1F20", GKEG3HY.class, "F18 Getriebesteuergerät 8P75H BMW EA-515 Wagner"),
      EcuId.of("0F25D0", GSZFBCE.class, "Getriebesteuergerät 8HP TÜ 2018 BMW EA-511 Klein"),
      EcuId.of("0F2380", GSGE01QT.class, "7-Gang-Doppelkupplungsgetriebe mit E-Schaltung BMW EA-511 Wolf"),
      EcuId.of("0F2388", GSGE01QW.class, "7-Gang-Doppelkupplungsgetriebe mit E-Schaltung BMW EA-511 Wolf"),
      EcuId.of("0F23A0", GSAW02FH.class, "8-Gang-Wandlerautomatikgetriebe mit E-Schaltung BMW EA-511 Wolf"),
      EcuId.of("0F23A8", GSAW02FP.class, "8-Gang-Wandlerautomatikgetriebe mit E-Schaltung BMW EA-511 Wolf")
  };

  /**
   * Fixes the type to EcuType.D_EGS and uses BasicEcu's two-argument constructor, which takes no
   * error-memory handler.
   */
  public D_EGS(final CarAdapter carAdapter) {
    super(carAdapter, EcuType.D_EGS);
  }

  /**
   * For subclasses that report another EcuType or need their own ErrorMemoryHandler. They keep
   * both identifier tables unless they also override getEcuIds or getEcuIdsUds.
   */
  protected D_EGS(final CarAdapter carAdapter, final EcuType type, final ErrorMemoryHandler errorMemoryHandler) {
    super(carAdapter, type, errorMemoryHandler);
  }

  @Override
  protected EcuId[] getEcuIds() {
    return IDENTIFIERS;
  }

  /**
   * Overrides the UDS hook so that BasicEcu receives the six-character table; D_EGS overrides both
   * identifier hooks.
   */
  @Override
  protected EcuId[] getEcuIdsUds() {
    return IDENTIFIERS_UDS;
  }

  /**
   * Transmission parameters: oil temperature; engine, turbine, input, input 1, input 2 and output
   * speeds; then five clutch fill pressures and five clutch fill times.
   */
  public enum EgsLiveDataParam implements EcuDataParameter {
    /**
     * Temperature is in DEG_C; every speed entry below uses RPM.
     */
    TransmissionOilTemp("transmission.oil.temp", MeasurementUnit.DEG_C, LiveDataType.NUMBER),
    TransmissionEngineRpm("transmission.engine.rpm", MeasurementUnit.RPM, LiveDataType.NUMBER),
    TransmissionTurbineRpm("transmission.turbine.rpm", MeasurementUnit.RPM, LiveDataType.NUMBER),
    TransmissionInputRpm("transmission.input.rpm", MeasurementUnit.RPM, LiveDataType.NUMBER),
    TransmissionInputRpm1("transmission.input.rpm.1", MeasurementUnit.RPM, LiveDataType.NUMBER),
    TransmissionInputRpm2("transmission.input.rpm.2", MeasurementUnit.RPM, LiveDataType.NUMBER),
    TransmissionOutputRpm("transmission.output.rpm", MeasurementUnit.RPM, LiveDataType.NUMBER),

    /**
     * Clutch fill pressures and times carry MeasurementUnit.NONE, so they are numbers with no unit
     * attached; the trailing 1 to 5 in each key tells the five entries apart.
     */
    TransmissionClutchFillPressure1("transmission.clutch.fill.pressure.1", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillPressure2("transmission.clutch.fill.pressure.2", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillPressure3("transmission.clutch.fill.pressure.3", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillPressure4("transmission.clutch.fill.pressure.4", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillPressure5("transmission.clutch.fill.pressure.5", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillTime1("transmission.clutch.fill.time.1", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillTime2("transmission.clutch.fill.time.2", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillTime3("transmission.clutch.fill.time.3", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillTime4("transmission.clutch.fill.time.4", MeasurementUnit.NONE, LiveDataType.NUMBER),
    TransmissionClutchFillTime5("transmission.clutch.fill.time.5", MeasurementUnit.NONE, LiveDataType.NUMBER);

    /**
     * One bundle serves all constants; only the key differs.
     */
    private static final ResourceBundles BUNDLE = ResourceBundles.LIVE_DATA;

    /**
     * A key such as "transmission.clutch.fill.time.3", used both as the identifier and as the
     * bundle lookup key.
     */
    private String key;
    private MeasurementUnit unit;
    private LiveDataType type;

    EgsLiveDataParam(final String key, final MeasurementUnit unit, final LiveDataType type) {
      this.key = key;
      this.unit = unit;
      this.type = type;
    }

    @Override
    public String getKey() {
      return key;
    }

    /**
     * Looks the name up on each call; for example, TransmissionOilTemp resolves
     * "transmission.oil.temp" in LIVE_DATA, and nothing is cached in the constant.
     */
    @Override
    public String getName() {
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
