/*
 * Extends D60M57A0 with three extra live-data entries added after the parent's setup runs, and
 * reuses the D60M57A0 fault code file.
 */
package pl.pw.edek.ecu.dde.m57;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.NumberType;

public class D62M57A0 extends D60M57A0 {
  public D62M57A0(CarAdapter carAdapter) {
    super(carAdapter);
  }

  @Override
  public void setupLiveData() {
    super.setupLiveData();

    ld(LiveDataRequest.DpfTotalRemainingDistance, new AnalogValueSpec(0x187E, NumberType.UINT_16, 10, 0));
    ld(LiveDataRequest.TurbochargerLowPressureActuator, new AnalogValueSpec(0x00B9, NumberType.UINT_16, 0.01, 0));
    ld(LiveDataRequest.TurbochargerLowPressureBoostPressureExpected, new AnalogValueSpec(0x18A5, NumberType.UINT_16, 0.125002, 0));

  }

  @Override
  protected String getFaultCodesFileName() {
    return "D60M57A0";
  }
}
