/*
 * ECU wrapper for EcuType.D_EKP that overrides both identifier hooks of BasicEcu. getEcuIds
 * returns a four-entry table that selects one of four EKP classes, and getEcuIdsUds returns an
 * empty table.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.ekp.EKP360;
import pl.pw.edek.ecu.ekp.EKPM60_2;
import pl.pw.edek.ecu.ekp.EKPM60_3;
import pl.pw.edek.ecu.ekp.EKP_60;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class D_EKP extends BasicEcu {

  /**
   * Codes 0611 and 0612 share a description but select different classes, EKPM60_2 and EKPM60_3.
   */
  public static final EcuId[] IDENTIFIERS = new EcuId[]{
      EcuId.of("----", "0610", EKP_60.class, "E60 Elektrische Kraftstoffpumpe"),
      EcuId.of("----", "0611", EKPM60_2.class, "E60 Elektrische Kraftstoffpumpe 2. Generation"),
      EcuId.of("----", "0612", EKPM60_3.class, "E60 Elektrische Kraftstoffpumpe 2. Generation"),
      EcuId.of("----", "1010", EKP360.class, "Elektrische Kraftstoffpumpe 3. Generation")
  };
  /**
   * Zero-length rather than null, so getEcuIdsUds returns an array with nothing in it to match.
   */
  private static final EcuId[] IDENTIFIERS_UDS = new EcuId[]{};

  public D_EKP(final CarAdapter carAdapter) {
    super(carAdapter, EcuType.D_EKP);
  }

  @Override
  protected EcuId[] getEcuIds() {
    return IDENTIFIERS;
  }

  @Override
  protected EcuId[] getEcuIdsUds() {
    return IDENTIFIERS_UDS;
  }
}
