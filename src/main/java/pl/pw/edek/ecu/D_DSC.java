/*
 * Models the EcuType.D_DSC unit on top of BasicEcu. The IDENTIFIERS table reaches BasicEcu through
 * the getEcuIds override and maps identifier codes to the DSC or DXC implementation class for each
 * variant. The nested DscLiveDataParam enum defines the live-data parameters: four wheel speeds,
 * steering angle and its offset, and front and rear brake pad sensor values. Each constant carries
 * a resource key, a measurement unit and a value type, and resolves its display name from the
 * live-data bundle when asked.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dsc.DSC_56;
import pl.pw.edek.ecu.dsc.DSC_60;
import pl.pw.edek.ecu.dsc.DSC_60PP;
import pl.pw.edek.ecu.dsc.DSC_87;
import pl.pw.edek.ecu.dsc.DSC_E65;
import pl.pw.edek.ecu.dsc.DXC8;
import pl.pw.edek.ecu.dsc.DXC8_P;
import pl.pw.edek.ecu.dsc.DXC_70;
import pl.pw.edek.ecu.dsc.DXC_90;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;
import pl.pw.edek.resources.ResourceBundles;

public class D_DSC extends BasicEcu {

  /**
   * Each entry pairs two code strings, the first being "----" in every entry, with an
   * implementation class and a description. Many codes share one class: 05B0 through 05B5 all
   * select DSC_87, and 0EE0 through 0EE7 all select DSC_56. The codes are not in numeric order;
   * 0BC0 follows 0EE7.
   */
  public static final EcuId[] IDENTIFIERS = new EcuId[]{
      EcuId.of("----", "0020", DXC8.class, "E53 DSC8 Allradsystem"),
      EcuId.of("----", "0021", DXC8.class, "E53 DSC8 Allradsystem"),
      EcuId.of("----", "0023", DXC8.class, "E53 DSC8 Allradsystem"),
      EcuId.of("----", "0270", DSC_E65.class, "E65 Dynamische Stabilitätskontrolle"),
      EcuId.of("----", "05B0", DSC_87.class, "E87 Dynamische Stabilitätskontrolle MK60"),
      EcuId.of("----", "05B1", DSC_87.class, "E87 Dynamische Stabilitätskontrolle MK60E5 DSC+"),
      EcuId.of("----", "05B2", DSC_87.class, "E60 Dynamische Stabilitätskontrolle MK60E5 M5"),
      EcuId.of("----", "05B3", DSC_87.class, "E90 Dynamische Stabilitätskontrolle MK60E5 M3"),
      EcuId.of("----", "05B4", DSC_87.class, "Dynamische Stabilitätskontrolle MK60E5 E82e"),
      EcuId.of("----", "05B5", DSC_87.class, "Dynamische Stabilitätskontrolle MK60E5 E82 M-Version"),
      EcuId.of("----", "0620", DSC_60.class, "E60 Dynamische Stabilitätskontrolle"),
      EcuId.of("----", "0621", DSC_60.class, "E60 Dynamische Stabilitätskontrolle mit AFS"),
      EcuId.of("----", "0EE0", DSC_56.class, "R56 Dynamische Stabilitätskontrolle TRWEBC450"),
      EcuId.of("----", "0EE1", DSC_56.class, "R56 ASC TRWEBC450"),
      EcuId.of("----", "0EE2", DSC_56.class, "R56 ABS TRWEBC450"),
      EcuId.of("----", "0EE3", DSC_56.class, "R56 DSC TRWEBC450 BEV2008"),
      EcuId.of("----", "0EE4", DSC_56.class, "DSC TRWEBC450V"),
      EcuId.of("----", "0EE5", DSC_56.class, "DSC TRWEBC450V Allrad"),
      EcuId.of("----", "0EE6", DSC_56.class, "DSC TRWEBC450V ohne Drucksensor"),
      EcuId.of("----", "0EE7", DSC_56.class, "DSC TRWEBC450V Allrad ohne Drucksensor"),
      EcuId.of("----", "0BC0", DXC8_P.class, "E60 Dynamische Stabilitätskontrolle Allrad"),
      EcuId.of("----", "0BC1", DXC_90.class, "E90 Dynamische Stabilitätskontrolle Allrad"),
      EcuId.of("----", "0BC2", DXC8_P.class, "E60 Dynamische Stabilitätskontrolle Plus mit Allrad"),
      EcuId.of("----", "0BC3", DXC8_P.class, "E60 Dynamische Stabilitätskontrolle Plus"),
      EcuId.of("----", "0BC4", DXC8_P.class, "E60 Dynamische Stabilitätskontrolle Plus mit AFS"),
      EcuId.of("----", "0BC5", DXC_70.class, "E70 Dynamische Stabilitätskontrolle EHB_3 Allrad"),
      EcuId.of("----", "0BC6", DXC_90.class, "E90 Dynamische Stabilitätskontrolle"),
      EcuId.of("----", "0BC7", DXC_90.class, "E89 Dynamische Stabilitätskontrolle DSC8_P"),
      EcuId.of("----", "0BC8", DXC_70.class, "E72 Dynamische Stabilitätskontrolle EHB_3 Allrad"),
      EcuId.of("----", "0BC9", DXC_90.class, "E84 Dynamische Stabilitätskontrolle DXC8"),
      EcuId.of("----", "0BCA", DXC_90.class, "E84 Dynamische Stabilitätskontrolle DXC8 Allrad"),
      EcuId.of("----", "0BCB", DXC_90.class, "Dynamische Stabilitätskontrolle M12"),
      EcuId.of("----", "0D10", DSC_60PP.class, "E60 Dynamische Stabilitätskontrolle Plus Plus EHB"),
      EcuId.of("----", "0D11", DSC_60PP.class, "E60 Dynamische Stabilitätskontrolle Plus Plus EHB Allrad")
  };

  /**
   * Fixes the type tag to EcuType.D_DSC, so callers supply only the adapter.
   */
  public D_DSC(final CarAdapter carAdapter) {
    super(carAdapter, EcuType.D_DSC);
  }

  /**
   * Returns the static array itself, so every D_DSC instance sees the same table.
   */
  @Override
  protected EcuId[] getEcuIds() {
    return IDENTIFIERS;
  }

  /**
   * Live-data parameters for this unit; each constant's key, unit and value type are fixed at
   * declaration.
   */
  public enum DscLiveDataParam implements EcuDataParameter {
    WheelSpeedFL("wheel.speed.fl", MeasurementUnit.KMH, LiveDataType.NUMBER),
    WheelSpeedFR("wheel.speed.fr", MeasurementUnit.KMH, LiveDataType.NUMBER),
    WheelSpeedRL("wheel.speed.rl", MeasurementUnit.KMH, LiveDataType.NUMBER),
    WheelSpeedRR("wheel.speed.rr", MeasurementUnit.KMH, LiveDataType.NUMBER),
    /**
     * Steering angle and its offset are both in DEG, while the wheel speeds above use KMH.
     */
    SteeringAngle("steering.angle", MeasurementUnit.DEG, LiveDataType.NUMBER),
    SteeringAngleOffset("steering.angle.offset", MeasurementUnit.DEG, LiveDataType.NUMBER),
    /**
     * The brake pad sensor readings carry MeasurementUnit.NONE but are still typed NUMBER, so they
     * are plain numbers with no unit attached.
     */
    BrakePadSensorFront("brake.pad.sensor.front", MeasurementUnit.NONE, LiveDataType.NUMBER),
    BrakePadSensorRear("brake.pad.sensor.rear", MeasurementUnit.NONE, LiveDataType.NUMBER);

    /**
     * One bundle serves all constants; only the key differs between them.
     */
    private static final ResourceBundles BUNDLE = ResourceBundles.LIVE_DATA;

    /**
     * A dotted key, e.g. "wheel.speed.fl" for WheelSpeedFL, that serves both as the stable
     * identifier and as the bundle lookup key.
     */
    private String key;
    private MeasurementUnit unit;
    private LiveDataType type;

    DscLiveDataParam(final String key, final MeasurementUnit unit, final LiveDataType type) {
      this.key = key;
      this.unit = unit;
      this.type = type;
    }

    /**
     * Returns the raw key without any bundle lookup, so it does not depend on the text the bundle
     * holds.
     */
    @Override
    public String getKey() {
      return key;
    }

    /**
     * The name is looked up on every call rather than stored. For example, WheelSpeedFL's name
     * comes from resolving "wheel.speed.fl" in LIVE_DATA at the moment of the call.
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
