/*
 * ECU wrapper that only passes its adapter and EcuType.D_CVM to BasicEcu.
 */
package pl.pw.edek.ecu;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.EcuType;

public class D_CVM extends BasicEcu {

  public D_CVM(final CarAdapter carAdapter) {
    super(carAdapter, EcuType.D_CVM);
  }
}
