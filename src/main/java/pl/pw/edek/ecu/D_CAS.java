/*
 * ECU wrapper for EcuType.D_CAS whose getEcuIds override gives BasicEcu a table that maps
 * identifier codes to CAS or CAS_RR.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.cas.CAS;
import pl.pw.edek.ecu.cas.CAS_RR;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;

public class D_CAS extends BasicEcu {

  /**
   * Codes 0310 and 09C0 share one description; only 0BE0 selects CAS_RR, and every other code
   * selects CAS.
   */
  public static final EcuId[] IDENTIFIERS = new EcuId[]{
      EcuId.of("----", "0310", CAS.class, "E65 Car Access System"),
      EcuId.of("----", "0690", CAS.class, "E60 Car Access System"),
      EcuId.of("----", "06A0", CAS.class, "E87 Car Access System"),
      EcuId.of("----", "09C0", CAS.class, "E65 Car Access System"),
      EcuId.of("----", "0BE0", CAS_RR.class, "RR1 Car Access System")};

  public D_CAS(final CarAdapter carAdapter) {
    super(carAdapter, EcuType.D_CAS);
  }

  @Override
  protected EcuId[] getEcuIds() {
    return IDENTIFIERS;
  }
}
