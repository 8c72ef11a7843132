/*
 * Adds to D60M57A0's live data a remaining DPF distance entry and injector adjustment entries for
 * eight cylinders, and reports eight cylinders.
 */
package pl.pw.edek.ecu.dde.m57;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.M67DieselEngine;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.NumberType;

public class D63MM670 extends D60M57A0 implements M67DieselEngine {
  public D63MM670(CarAdapter carAdapter) {
    super(carAdapter);
  }

  @Override
  public void setupLiveData() {
    super.setupLiveData();

    // Called after super.setupLiveData(), so these ld calls come after the parent's entries.
    ld(LiveDataRequest.DpfTotalRemainingDistance, AnalogValueSpec.analog(0x187E, NumberType.UINT_16, 10, 0));

    // Cylinders 1 to 8 map to consecutive addresses 0x177A to 0x1781, all with factor 0.003052 and
    // offset -100, one entry per cylinder counted by getNoOfCylinders.
    ld(LiveDataRequest.Cylinder1AdjAmtMgStk, AnalogValueSpec.analog(0x177A, NumberType.UINT_16, 0.003052, -100));
    ld(LiveDataRequest.Cylinder2AdjAmtMgStk, AnalogValueSpec.analog(0x177B, NumberType.UINT_16, 0.003052, -100));
    ld(LiveDataRequest.Cylinder3AdjAmtMgStk, AnalogValueSpec.analog(0x177C, NumberType.UINT_16, 0.003052, -100));
    ld(LiveDataRequest.Cylinder4AdjAmtMgStk, AnalogValueSpec.analog(0x177D, NumberType.UINT_16, 0.003052, -100));
    ld(LiveDataRequest.Cylinder5AdjAmtMgStk, AnalogValueSpec.analog(0x177E, NumberType.UINT_16, 0.003052, -100));
    ld(LiveDataRequest.Cylinder6AdjAmtMgStk, AnalogValueSpec.analog(0x177F, NumberType.UINT_16, 0.003052, -100));
    ld(LiveDataRequest.Cylinder7AdjAmtMgStk, AnalogValueSpec.analog(0x1780, NumberType.UINT_16, 0.003052, -100));
    ld(LiveDataRequest.Cylinder8AdjAmtMgStk, AnalogValueSpec.analog(0x1781, NumberType.UINT_16, 0.003052, -100));
  }

  @Override
  public int getNoOfCylinders() {
    return 8;
  }
}
