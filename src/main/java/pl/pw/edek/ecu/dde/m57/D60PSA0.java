/*
 * Configures a diesel unit variant on top of D60M47A0. The constructor drops several inherited
 * service functions, registers its own DPF adaptation reset, and rebuilds the live-data table from
 * copied parent entries plus locally defined addresses. getEcuLiveDataCommands returns that
 * rebuilt map, so only the listed parameters are exposed. execute routes the DPF reset type to
 * dpfAdaptationsReset, which reads a block, zeroes selected bytes and writes it back; other types
 * go to the parent.
 */
package pl.pw.edek.ecu.dde.m57;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.NopChecksumCalc;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;
import pl.pw.edek.ecu.engine.diesel.W16DieselEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D60PSA0 extends D60M47A0 implements W16DieselEngine {
  /**
   * Replaces the parent's map through the getEcuLiveDataCommands override; this initializer runs
   * after super(carAdapter) returns, so the map exists before the constructor body fills it.
   */
  private Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

  /**
   * Takes the place of the inherited entry of the same type; execute intercepts this type and
   * calls dpfAdaptationsReset, whose first frame matches this command.
   */
  final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_DPF_ADAPTATIONS_RESET)
          .addCmd(HexString.toBytes("83 12 F1 22 50 00"))
          .build();

  public D60PSA0(CarAdapter carAdapter) {
    super(carAdapter);

    // The inherited DPF reset is unregistered before the local one is registered, so the local
    // definition replaces it; the other removed functions are simply not offered.
    unregisterServiceFunction(JobRequestType.SF_MAF_ADAPTATIONS_RESET);
    unregisterServiceFunction(JobRequestType.SF_EGR_ADAPTATIONS_SET);
    unregisterServiceFunction(JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET);
    unregisterServiceFunction(JobRequestType.SF_DPF_ADAPTATIONS_RESET);
    unregisterServiceFunction(JobRequestType.SF_DME_CAS_SYNC);
    registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);

    // Each copy reads the parent's map via super.getEcuLiveDataCommands(), bypassing this class's
    // override, and stores whatever it holds for the key.
    copyFromParent(LiveDataRequest.BatteryVoltage);
    copyFromParent(LiveDataRequest.Rpm);
    copyFromParent(LiveDataRequest.Mileage);
    copyFromParent(LiveDataRequest.CoolantTemperature);
    copyFromParent(LiveDataRequest.AirMassActual);
    copyFromParent(LiveDataRequest.AirMassExpected);
    copyFromParent(LiveDataRequest.AirMassKgh);
    copyFromParent(LiveDataRequest.BoostPressureActual);
    copyFromParent(LiveDataRequest.BoostPressureExpected);
    copyFromParent(LiveDataRequest.RailPressureActual);
    copyFromParent(LiveDataRequest.RailPressureExpected);
    copyFromParent(LiveDataRequest.ExhaustGasTempDpf);
    copyFromParent(LiveDataRequest.DpfAshMass);
    copyFromParent(LiveDataRequest.AirAmbientTemperature);
    copyFromParent(LiveDataRequest.AirIntakeTemperature);
    copyFromParent(LiveDataRequest.AirChargedTemperature);
    copyFromParent(LiveDataRequest.VehicleSpeed);
    copyFromParent(LiveDataRequest.TurbochargerActuator);
    copyFromParent(LiveDataRequest.EgrActuator);
    copyFromParent(LiveDataRequest.SwirlFlapsActuator);
    copyFromParent(LiveDataRequest.InjectionQuantity);
    copyFromParent(LiveDataRequest.InjectionQuantityExpected);
    copyFromParent(LiveDataRequest.FuelTemperature);
    copyFromParent(LiveDataRequest.BatteryStateOfCharge);
    copyFromParent(LiveDataRequest.AccelerationPedalPos);
    copyFromParent(LiveDataRequest.InjectionMainDuration);
    copyFromParent(LiveDataRequest.InjectionPreDuration);
    copyFromParent(LiveDataRequest.InjectionMainStartAngle);
    copyFromParent(LiveDataRequest.AtmosphericPressure);
    copyFromParent(LiveDataRequest.BatteryCurrent);
    copyFromParent(LiveDataRequest.GeneratorCurrent);
    copyFromParent(LiveDataRequest.TorqueActual);
    copyFromParent(LiveDataRequest.TorqueInternalActual);
    copyFromParent(LiveDataRequest.TorqueInternalExpected);
    copyFromParent(LiveDataRequest.OperatingHoursCounter);
    copyFromParent(LiveDataRequest.ThrottleBodyPosition);
    copyFromParent(LiveDataRequest.FuelQuantityControlValve);

    putLiveData(LiveDataRequest.DpfSootMass, analog(0xD4, NumberType.UINT_16, 0.001, 0.));
    putLiveData(LiveDataRequest.DpfDiffPressure, analog(0xC5, NumberType.UINT_16, 3.921493, 0.));
    putLiveData(LiveDataRequest.DpfDistSinceSuccessfulReg, analog(109, NumberType.UINT_16, 8.192, 0.));
    // Both flags read the same address 155 and differ only in the mask, 0x01 for requested and
    // 0x60 for active.
    putLiveData(LiveDataRequest.DpfRegenerationRequested, new BooleanValueSpec(155, NumberType.UINT_16, 5, BooleanValueSpec.maskMatch(0x01)));
    putLiveData(LiveDataRequest.DpfRegenerationActive, new BooleanValueSpec(155, NumberType.UINT_16, 5, BooleanValueSpec.maskMatch(0x60)));
    putLiveData(LiveDataRequest.GlowPlugRelayActivationStatus, analog(167, NumberType.UINT_16, 1, 0));

    // Cylinders 1 to 4 map to descending addresses, 0x177D down to 0x177A, with one shared factor
    // and offset.
    putLiveData(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x177D, NumberType.UINT_16, 0.047053, -6.022838));
    putLiveData(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x177C, NumberType.UINT_16, 0.047053, -6.022838));
    putLiveData(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x177B, NumberType.UINT_16, 0.047053, -6.022838));
    putLiveData(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x177A, NumberType.UINT_16, 0.047053, -6.022838));
  }

  /**
   * Formats the inherited LIVE_READ_TMPL with the spec's address, so key, read command and spec
   * are stored together.
   */
  private final void putLiveData(LiveDataRequest key, LiveDataSpecification spec) {
    LD_CMDS.put(key, new LiveDataCommand(key, LIVE_READ_TMPL.format(spec.getAddr()), spec));
  }


  private void copyFromParent(LiveDataRequest key) {
    LD_CMDS.put(key, super.getEcuLiveDataCommands().get(key));
  }

  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return LD_CMDS;
  }

  /**
   * Returns an OK result with the raw reply without inspecting it, so the status does not reflect
   * the unit's answer.
   */
  @Override
  public JobResult dpfRegenRequest() throws IOException, EcuException {
    byte[] cmd = HexString.toBytes("84 12 F1 31 2F 00 01");
    byte[] bytes = adapter.sendReceive(cmd, 0x04);
    return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, bytes);
  }

  /**
   * Replaces the start frame the parent asks for; the end frame below is replaced the same way.
   */
  @Override
  protected byte[] getInjAdjPrcStartCommand() {
    return HexString.toBytes("84 12 F1 31 A1 00 02");
  }


  @Override
  protected byte[] getInjAdjPrcEndCommand() {
    return HexString.toBytes("83 12 F1 32 A1 01");
  }


  @Override
  public JobResult execute(JobRequestType jobRequestType, double... inputData) throws IOException, EcuException {
    if (JobRequestType.SF_DPF_ADAPTATIONS_RESET == jobRequestType) {
      return dpfAdaptationsReset();
    } else {
      return super.execute(jobRequestType, inputData);
    }
  }

  /**
   * Read-modify-write: bytes not zeroed below keep the values the unit returned in the read reply.
   */
  private JobResult dpfAdaptationsReset() throws IOException, EcuException {
    byte[] cmd = HexString.toBytes("83 12 F1 22 50 00");
    byte[] bytes = adapter.sendReceive(cmd, 0x24);

    // An incomplete parse throws EcuException; a MalformedDataException is rethrown as
    // EcuException carrying only its message.
    ObdDCanMessageParser parser = new ObdDCanMessageParser(new NopChecksumCalc());
    parser.addBytes(bytes);
    if (!parser.isMessageComplete()) {
      throw new EcuException("Incomplete ECU response");
    }

    byte[] reset = null;
    try {
      reset = parser.getMessage().getData();
    } catch (MalformedDataException e) {
      throw new EcuException(e.getMessage());
    }

    reset[0] = 0x2E; // turn the read reply into a write request

    // reset values
    reset[29] = reset[30] = reset[31] = reset[32] = 0;

    // The indices need at least 33 data bytes, otherwise ArrayIndexOutOfBoundsException escapes;
    // bytes 7 to 10 and 13 to 32 become zero, while bytes 1 to 6 and 11 to 12 are kept.
    reset[13] = reset[14] = reset[15] = reset[16] = 0;
    reset[7] = reset[8] = reset[9] = reset[10] = 0;

    reset[17] = reset[18] = reset[19] = reset[20] = reset[21] = reset[22] = reset[23] = reset[24] =
            reset[25] = reset[26] = reset[27] = reset[28] = 0;

    // The frame is 0x80, ECU id, diag id, a length byte, then the payload; write(int) keeps the
    // low eight bits, so a 33-byte payload gives length 0x21.
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(reset.length + 4);
    byteArrayOutputStream.write(0x80);
    byteArrayOutputStream.write(0x12); // ECU id
    byteArrayOutputStream.write(0xf1); // diag id

    byteArrayOutputStream.write(reset.length);
    byteArrayOutputStream.write(reset);
    byte[] resetCmd = byteArrayOutputStream.toByteArray();
    byte[] resp = adapter.sendReceive(resetCmd, 0x04);
    // The result records the edited payload, not the framed resetCmd, and reports OK without
    // checking resp.
    return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, reset, resp);
  }


  @Override
  public List<JobRequest> getCbsServiceFunctions() {
    // Copies the parent's list so appending leaves the parent's returned list untouched, then adds
    // one fixed additive reset request.
    List<JobRequest> funcs = new ArrayList<>(super.getCbsServiceFunctions());

    byte[] bytes = HexString.toBytes("8F 12 F1 2E 10 01 01 16 64 1F 80 00 0F FF 0F 3F FF 00");
    funcs.add(new JobRequest(JobRequestType.SF_SERVICE_RESET_DPF_ADDITIVE, 3, bytes));
    return funcs;
  }


}
