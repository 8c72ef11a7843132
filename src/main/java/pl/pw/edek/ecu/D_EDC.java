/*
 * ECU wrapper that only passes its adapter and EcuType.D_EDC to BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_EDC extends BasicEcu {

  public D_EDC(final CarAdapter carAdapter) {
    super(carAdapter, EcuType.D_EDC);
  }
}
