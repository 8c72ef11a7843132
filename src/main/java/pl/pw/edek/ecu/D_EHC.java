/*
 * ECU wrapper for EcuType.D_EHC whose getEcuIds override hands BasicEcu a table mapping 02B0 to
 * EHC_E65 and 02B1 to EHC_70.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ehc.EHC_70;
import pl.pw.edek.ecu.ehc.EHC_E65;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class D_EHC extends BasicEcu {

  /**
   * Two entries only; this class does not override the UDS hook.
   */
  public static final EcuId[] IDENTIFIERS = new EcuId[]{
      EcuId.of("----", "02B0", EHC_E65.class, "E65 Luftfeder"),
      EcuId.of("----", "02B1", EHC_70.class, "E70 Luftfeder")};

  public D_EHC(final CarAdapter carAdapter) {
    super(carAdapter, EcuType.D_EHC);
  }

  @Override
  protected EcuId[] getEcuIds() {
    return IDENTIFIERS;
  }
}
