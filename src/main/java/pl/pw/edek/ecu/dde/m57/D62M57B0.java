/*
 * Adds a DPF adaptation reset job of seven fixed commands with a 500 ms delay set through the
 * builder, and shares the D60M57A0 fault code file.
 */
package pl.pw.edek.ecu.dde.m57;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.JobRequest;

public class D62M57B0 extends D62M57A0 {

  /**
   * Initialized after super(carAdapter) returns and before the constructor body, so it is already
   * built when registerServiceFunction receives it.
   */
  final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_DPF_ADAPTATIONS_RESET)
          .addCmd(HexString.toBytes("87 12 F1 2E 01 42 00 00 13 88"))
          .addCmd(HexString.toBytes("86 12 F1 31 26 00 00 00 00"))
          .addCmd(HexString.toBytes("84 12 F1 31 22 00 00"))
          .addCmd(HexString.toBytes("84 12 F1 31 24 0F A0"))
          .addCmd(HexString.toBytes("86 12 F1 31 20 00 00 00 00"))
          .addCmd(HexString.toBytes("86 12 F1 31 27 00 00 00 00"))
          .addCmd(HexString.toBytes("86 12 F1 31 25 00 00 00 00"))
          .delayMs(500)
          .build();


  public D62M57B0(CarAdapter carAdapter) {
    super(carAdapter);
    registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
  }

  @Override
  protected String getFaultCodesFileName() {
    return "D60M57A0";
  }
}
