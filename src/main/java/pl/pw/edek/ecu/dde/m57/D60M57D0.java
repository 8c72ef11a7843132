/*
 * Keeps all D60M57A0 behaviour and reads fault codes from the same D60M57A0 file.
 */
package pl.pw.edek.ecu.dde.m57;

import pl.pw.edek.adapter.CarAdapter;

public class D60M57D0 extends D60M57A0 {
  public D60M57D0(CarAdapter carAdapter) {
    super(carAdapter);
  }

  @Override
  protected String getFaultCodesFileName() {
    return "D60M57A0";
  }
}
